// Stand-in for the maker's XSI model library: the user's account: ids, names and numbers.
package com.belrito.android.xsilibrary.core;

public class k_2 {

    private final String userId;
    private final String groupId;
    private final String serviceProvider;
    private final String firstName;
    private final String lastName;
    private final String number;
    private final String extension;

    public k_2(String userId, String groupId, String serviceProvider, String firstName, String lastName, String number, String extension) {
        this.userId = userId;
        this.groupId = groupId;
        this.serviceProvider = serviceProvider;
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.extension = extension;
    }

    public String a() {
        return userId;
    }

    public String b() {
        return groupId;
    }

    public String d() {
        return firstName;
    }

    public String e() {
        return lastName;
    }

    public String f() {
        return number;
    }
}
