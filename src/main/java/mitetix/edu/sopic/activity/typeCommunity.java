/*
 * Holds one community post row: ids, author, content, counts and date as strings that start empty,
 * plus isSeperate, which starts false.
 */
package mitetix.edu.sopic.activity;

class typeCommunity
{
    Boolean isSeperate = false;

    String idx="";
    String type="";
    String useridx="";
    String name="";
    String userPic="";
    String title="";
    String content="";
    String regidate="";
    String cntLike="";
    String cntReply="";
    String useremail="";
}
