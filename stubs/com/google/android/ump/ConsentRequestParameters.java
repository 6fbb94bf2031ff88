/*
 * Stand-in for the User Messaging Platform (com.google.android.ump), which Maven Central does not
 * serve. Only the members the app calls. It shows no form: consent is "not required" and no form is
 * available, unless a test calls ConsentInformation.setFormAvailableForTest, after which consent is
 * "obtained" with a privacy options form; ConsentForm.shownCount tells how often a form was shown.
 */
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
