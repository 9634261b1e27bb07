package com.liulishuo.filedownloader;

public final class R {

    public static final class string {

        private string() {
        }

        public static final int യ = 2131689646;

        public static final int ᮉ = 2131689647;

    }

}
