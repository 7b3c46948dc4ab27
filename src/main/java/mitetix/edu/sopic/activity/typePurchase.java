/*
 * Holds one purchase row as strings, plus an isTitle flag. The constructor sets every string to ""
 * and isTitle to false, so no field starts null.
 */
package mitetix.edu.sopic.activity;

class typePurchase
{
    boolean isTitle;
    String idx;
    String ttype;
    String coin;
    String remain;
    String teacheridx;
    String useridx;
    String filename;
    String regidate;
    typePurchase()
    {
        isTitle = false;
        idx = "";
        ttype = "";
        coin = "";
        remain = "";
        teacheridx = "";
        useridx = "";
        filename = "";
        regidate = "";
    }
}
