/*
 * Public string fields coins and email, set directly or through the two-argument constructor.
 */
package com.arthenica.mobileffmpeg.bean;

public class User {
    public String coins;
    public String email;

    public User() {
    }

    public User(String coins, String email) {
        this.coins = coins;
        this.email = email;
    }
}
