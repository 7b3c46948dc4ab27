/*
 * Holds one correction record as strings that start empty; VoiceListFragment fills idx,
 * realvoicefile, teacheridx, status and regidate from server columns.
 */
package mitetix.edu.sopic.activity;

class typeCorrection {
    String idx;
    String useridx;
    String teacheridx;
    String realvoicefile;
    String status;
    String regidate;
    String price;

    typeCorrection()
    {
        idx = "";
        useridx = "";
        teacheridx = "";
        realvoicefile = "";
        status = "";
        regidate = "";
        price = "";
    }
}
