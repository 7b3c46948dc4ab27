/*
 * Holds one row of VoiceListFragment's list: file name, length label, correction status, and the
 * matched record's idx and teacheridx, which stay "" when no record matches.
 */
package mitetix.edu.sopic.activity;

class typeVoice {
    String idx;
    String filaName;
    String status;
    String playtime;
    String teacheridx;
    Boolean isPlaying;

    typeVoice()
    {
        idx = "";
        filaName = "";
        status = "";
        playtime = "";
        teacheridx = "";
        isPlaying = false;
    }
}
