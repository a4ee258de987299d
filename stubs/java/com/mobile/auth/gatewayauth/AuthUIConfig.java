// Stand-in for the operator one-key login SDK's page style (com.mobile.auth, a sign-in service not rebuilt): the page
// is never shown here, so the builder keeps no settings.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    public static class Builder {
        public Builder setDialogBottom(boolean a0) {
            return this;
        }

        public Builder setPackageName(String a0) {
            return this;
        }

        public Builder setNavColor(int a0) {
            return this;
        }

        public Builder setNavText(String a0) {
            return this;
        }

        public Builder setNavTextColor(int a0) {
            return this;
        }

        public Builder setNavReturnImgPath(String a0) {
            return this;
        }

        public Builder setNavTextSizeDp(int a0) {
            return this;
        }

        public Builder setLogoOffsetY(int a0) {
            return this;
        }

        public Builder setLogoWidth(int a0) {
            return this;
        }

        public Builder setLogoHeight(int a0) {
            return this;
        }

        public Builder setLogoImgPath(String a0) {
            return this;
        }

        public Builder setLogoImgDrawable(android.graphics.drawable.Drawable a0) {
            return this;
        }

        public Builder setSloganText(String a0) {
            return this;
        }

        public Builder setSloganTextColor(int a0) {
            return this;
        }

        public Builder setSloganTextSizeDp(int a0) {
            return this;
        }

        public Builder setSloganOffsetY(int a0) {
            return this;
        }

        public Builder setNumFieldOffsetY(int a0) {
            return this;
        }

        public Builder setNumberColor(int a0) {
            return this;
        }

        public Builder setNumberSizeDp(int a0) {
            return this;
        }

        public Builder setLogBtnText(String a0) {
            return this;
        }

        public Builder setLogBtnTextColor(int a0) {
            return this;
        }

        public Builder setLogBtnTextSizeDp(int a0) {
            return this;
        }

        public Builder setLogBtnWidth(int a0) {
            return this;
        }

        public Builder setLogBtnHeight(int a0) {
            return this;
        }

        public Builder setLogBtnBackgroundPath(String a0) {
            return this;
        }

        public Builder setLogBtnOffsetY(int a0) {
            return this;
        }

        public Builder setSwitchAccText(String a0) {
            return this;
        }

        public Builder setSwitchAccTextColor(int a0) {
            return this;
        }

        public Builder setSwitchAccTextSizeDp(int a0) {
            return this;
        }

        public Builder setSwitchOffsetY(int a0) {
            return this;
        }

        public Builder setPrivacyBefore(String a0) {
            return this;
        }

        public Builder setCheckedImgPath(String a0) {
            return this;
        }

        public Builder setUncheckedImgPath(String a0) {
            return this;
        }

        public Builder setAppPrivacyOne(String a0, String a1) {
            return this;
        }

        public Builder setAppPrivacyTwo(String a0, String a1) {
            return this;
        }

        public Builder setVendorPrivacyPrefix(String a0) {
            return this;
        }

        public Builder setVendorPrivacySuffix(String a0) {
            return this;
        }

        public Builder setAppPrivacyColor(int a0, int a1) {
            return this;
        }

        public Builder setPrivacyConectTexts(String[] a0) {
            return this;
        }

        public Builder setPrivacyOperatorIndex(int a0) {
            return this;
        }

        public Builder setPrivacyState(boolean a0) {
            return this;
        }

        public Builder setAuthPageActIn(String a0, String a1) {
            return this;
        }

        public Builder setAuthPageActOut(String a0, String a1) {
            return this;
        }

        /**
         * Each setter above drops its arguments in this stub, so the config made here carries no
         * settings, unlike the SDK, whose config holds each value given to the builder.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
