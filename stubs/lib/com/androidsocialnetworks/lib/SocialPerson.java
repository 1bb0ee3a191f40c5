/*
 * Stand-in for the social sign-in library (not served): the person a network reports.
 */
package com.androidsocialnetworks.lib;

public class SocialPerson {
    public String id;
    public String name;
    public String company;
    public String position;
    public String avatarURL;
    public String profileURL;
    public String email;
    public String nickname;
}
