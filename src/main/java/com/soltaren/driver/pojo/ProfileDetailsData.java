/*
 * Driver profile fields from the profile reply, every one held as a String, the counts and amounts
 * such as past appointments, last appointment amount and today's earnings included, so a caller
 * must parse any number before doing arithmetic with it.
 */
package com.soltaren.driver.pojo;

public class ProfileDetailsData {

    private String name;
    private String lname;
    private String email;
    private String phone;
    private String profilePic;
    private String totalPastappots;
    private String lastapptamount;
    private String todayDriverEarning;

    public String getName() {
        return name;
    }

    public String getLname() {
        return lname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getTotalPastappots() {
        return totalPastappots;
    }

    public String getLastapptamount() {
        return lastapptamount;
    }

    public String getTodayDriverEarning() {
        return todayDriverEarning;
    }
}
