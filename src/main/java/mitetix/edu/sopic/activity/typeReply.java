/*
 * Holds one reply row; its strings start empty and isSeperate starts false.
 */
package mitetix.edu.sopic.activity;

class typeReply
{
    Boolean isSeperate = false;
    String idx="";
    String useridx="";
    String userName="";
    String userPic="";
    String content="";
    String regidate="";
    String useremail="";
}
