// Stand-in for the maker's XSI model library: one "anywhere" location (a number the user's calls also reach).
package com.belrito.android.xsilibrary.core;

public class c_2 {

    private String phoneNumber;
    private String description;
    private String outboundAlternateNumber;
    private boolean active;
    private boolean callControl;
    private boolean diversionInhibitor;
    private boolean answerConfirmation;

    public c_2() {
    }

    public c_2(String phoneNumber, String description, boolean active) {
        this.phoneNumber = phoneNumber;
        this.description = description;
        this.active = active;
    }

    public boolean a() {
        return active;
    }

    public String b() {
        return phoneNumber;
    }

    public String c() {
        return description;
    }

    public String d() {
        return outboundAlternateNumber;
    }

    public boolean e() {
        return callControl;
    }

    public boolean l() {
        return diversionInhibitor;
    }

    public boolean m() {
        return answerConfirmation;
    }

    public void f(boolean callControl) {
        this.callControl = callControl;
    }

    public void g(String description) {
        this.description = description;
    }

    public void h(String outboundAlternateNumber) {
        this.outboundAlternateNumber = outboundAlternateNumber;
    }

    public void i(boolean active) {
        this.active = active;
    }

    public void j(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void k(boolean diversionInhibitor) {
        this.diversionInhibitor = diversionInhibitor;
    }

    public void n(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether calls to this location can be controlled (same as e()). */
    public boolean hasCallControl() {
        return e();
    }

    public String getNumber() {
        return phoneNumber;
    }

    public void setNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean isDiversionInhibitor() {
        return diversionInhibitor;
    }

    public void setDiversionInhibitor(boolean diversionInhibitor) {
        this.diversionInhibitor = diversionInhibitor;
    }

    public boolean isAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }
}
