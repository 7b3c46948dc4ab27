/*
 * Holds one teacher row as strings that the constructor sets to "", with isSeperate starting
 * false.
 */
package mitetix.edu.sopic.activity;

class typeTeacher
{
    Boolean isSeperate = false;
    String idx;
    String nick;
    String score;
    String image;
    String price;
    String intro;
    String teacherintro;

    typeTeacher()
    {
        idx = "";
        nick = "";
        score = "";
        image = "";
        price = "";
        intro = "";
        teacherintro = "";
    }
}
