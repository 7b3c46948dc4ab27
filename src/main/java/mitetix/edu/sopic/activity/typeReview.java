/*
 * Holds one review: score, author email, text and date, each starting as an empty string.
 */
package mitetix.edu.sopic.activity;

class typeReview
{
    String score;
    String useremail;
    String review;
    String regidate;

    typeReview()
    {
        score = "";
        useremail = "";
        review = "";
        regidate = "";
    }
}
