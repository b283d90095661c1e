package pl.pelritec.android.cryptoapi;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020004;
    }
    public static final class id {
        public static final int ExpirationDateTextView=0x7f090010;
        public static final int ExpirationDateValueTextView=0x7f090011;
        public static final int IssuerTextView=0x7f09000e;
        public static final int IssuerValueTextView=0x7f09000f;
        public static final int SubjectTextView=0x7f09000c;
        public static final int SubjectValueTextView=0x7f09000d;
        public static final int checkBox=0x7f09000b;
    }
    public static final class layout {
        public static final int certificate_list=0x7f030001;
    }
    public static final class raw {
        public static final int ca=0x7f050000;
        public static final int other=0x7f050002;
        public static final int qca=0x7f050003;
        public static final int qroot=0x7f050004;
        public static final int root=0x7f050005;
    }
    public static final class string {
        public static final int ExpirationDateTextView_text=0x7f060002;
        public static final int IssuerTextView_text=0x7f060001;
        public static final int SubjectTextView_text=0x7f060000;
    }
}
