/*
 * Holds one option entry: title, description, whether it has a toggle and the toggle's state,
 * starting empty or false.
 */
package mitetix.edu.sopic.activity;

class typeOption
{
    String Title;
    String Desc;
    Boolean isToggle;
    Boolean isToggleOn;

    typeOption()
    {
        Title = "";
        Desc = "";
        isToggle = false;
        isToggleOn = false;
    }
}
