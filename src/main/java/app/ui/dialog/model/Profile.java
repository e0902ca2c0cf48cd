/*
 * A holder of public fields with no initializers, so every string starts null and age and gender
 * start at 0.
 */
package app.ui.dialog.model;

public class Profile {
    public String id;
    public String bio;

    public String location;
    public String avatarUrl;
    public String website;

    public String displayName;
    public String address;
    public String hometown;
    public String company;

    public String title;
    public String phone;
    public int age;
    public int gender;
}
