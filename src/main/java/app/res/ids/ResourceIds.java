/*
 * Holds int constants whose names end in the hexadecimal spelling of their own values, so a number
 * met at runtime can be traced to its constant by writing it in hex. Each is a static final int
 * set from a literal, which makes it a compile-time constant: javac copies the value into every
 * class that uses it, so a changed value needs those classes recompiled, and the constants may
 * serve as switch case labels. Declaration order does not follow numeric order.
 */
package app.res.ids;

/**
 * Resource identifiers, named after their hexadecimal values.
 */
public final class ResourceIds {

    /**
     * Worked check of the naming rule: 0x7f110000 is 2131820544, and adding 0xad (173) gives
     * 2131820717.
     */
    public static final int resourceId7f1100ad = 2131820717;
    /**
     * In the opening stretch every third declaration continues one rising run: …0ad, …0ae, …0af in
     * the first position, …20a, …20b, …20c in the second, and …499, …49a, …49d in the third.
     */
    public static final int resourceId7f11020a = 2131821066;
    /**
     * 0x499 is 1177, and 2131820544 + 1177 = 2131821721, matching the suffix.
     */
    public static final int resourceId7f110499 = 2131821721;
    public static final int resourceId7f1100ae = 2131820718;
    public static final int resourceId7f11020b = 2131821067;
    public static final int resourceId7f11049a = 2131821722;
    public static final int resourceId7f1100af = 2131820719;
    public static final int resourceId7f11020c = 2131821068;
    public static final int resourceId7f11049d = 2131821725;
    public static final int resourceId7f1100b0 = 2131820720;
    public static final int resourceId7f11021d = 2131821085;
    public static final int resourceId7f1104a6 = 2131821734;
    public static final int resourceId7f1100b1 = 2131820721;
    public static final int resourceId7f11021e = 2131821086;
    public static final int resourceId7f1104c4 = 2131821764;
    public static final int resourceId7f1100b2 = 2131820722;
    public static final int resourceId7f110220 = 2131821088;
    public static final int resourceId7f1104c5 = 2131821765;
    public static final int resourceId7f1100b3 = 2131820723;
    public static final int resourceId7f110221 = 2131821089;
    public static final int resourceId7f1104c6 = 2131821766;
    /**
     * Runs may skip suffixes: …0b3 is followed by …0be, a gap of 11, so a suffix that is absent
     * simply has no constant declared for it.
     */
    public static final int resourceId7f1100be = 2131820734;
    public static final int resourceId7f110225 = 2131821093;
    public static final int resourceId7f1104c7 = 2131821767;
    public static final int resourceId7f1100c2 = 2131820738;
    /**
     * 0x295 is 661, so 2131820544 + 661 = 2131821205.
     */
    public static final int resourceId7f110295 = 2131821205;
    public static final int resourceId7f1104de = 2131821790;
    public static final int resourceId7f1100c4 = 2131820740;
    public static final int resourceId7f11029b = 2131821211;
    public static final int resourceId7f1104e0 = 2131821792;
    public static final int resourceId7f1100c5 = 2131820741;
    public static final int resourceId7f1102d8 = 2131821272;
    public static final int resourceId7f1104e1 = 2131821793;
    /**
     * From here to the blank line the pattern narrows to two alternating runs, …0c6, …0ca, …0d5
     * and …2d9, …2da, …2df, each still rising.
     */
    public static final int resourceId7f1100c6 = 2131820742;
    public static final int resourceId7f1102d9 = 2131821273;
    public static final int resourceId7f1100ca = 2131820746;
    public static final int resourceId7f1102da = 2131821274;
    public static final int resourceId7f1100d5 = 2131820757;
    public static final int resourceId7f1102df = 2131821279;
    public static final int resourceId7f1100d6 = 2131820758;
    /**
     * 0x323 is 803: 2131820544 + 803 = 2131821347.
     */
    public static final int resourceId7f110323 = 2131821347;
    public static final int resourceId7f1100dc = 2131820764;
    public static final int resourceId7f110327 = 2131821351;
    public static final int resourceId7f1100e0 = 2131820768;
    public static final int resourceId7f110347 = 2131821383;
    public static final int resourceId7f1100e2 = 2131820770;
    public static final int resourceId7f110348 = 2131821384;
    public static final int resourceId7f1100ef = 2131820783;
    public static final int resourceId7f110354 = 2131821396;
    public static final int resourceId7f1100f0 = 2131820784;
    public static final int resourceId7f110356 = 2131821398;
    public static final int resourceId7f1100f1 = 2131820785;
    public static final int resourceId7f110373 = 2131821427;
    public static final int resourceId7f1100f2 = 2131820786;
    public static final int resourceId7f110375 = 2131821429;
    public static final int resourceId7f1100f3 = 2131820787;
    public static final int resourceId7f110377 = 2131821431;
    public static final int resourceId7f1100f4 = 2131820788;
    public static final int resourceId7f110387 = 2131821447;
    public static final int resourceId7f1100f5 = 2131820789;
    public static final int resourceId7f11038a = 2131821450;
    public static final int resourceId7f1100f6 = 2131820790;
    /**
     * Differences follow the suffixes too: 0x38b − 0xf6 = 907 − 246 = 661, and 2131821451 −
     * 2131820790 = 661.
     */
    public static final int resourceId7f11038b = 2131821451;

    /**
     * After the blank line three runs resume and extend the earlier ones: …0f7 and …38c follow
     * straight on from …0f6 and …38b just above, while …022 starts lower, so values here are not
     * all larger than those before.
     */
    public static final int resourceId7f110022 = 2131820578;
    public static final int resourceId7f1100f7 = 2131820791;
    public static final int resourceId7f11038c = 2131821452;
    public static final int resourceId7f11002e = 2131820590;
    public static final int resourceId7f1100f8 = 2131820792;
    public static final int resourceId7f1103c8 = 2131821512;
    public static final int resourceId7f11002f = 2131820591;
    public static final int resourceId7f1100f9 = 2131820793;
    public static final int resourceId7f1103c9 = 2131821513;
    public static final int resourceId7f110030 = 2131820592;
    public static final int resourceId7f1100fa = 2131820794;
    public static final int resourceId7f1103ca = 2131821514;
    public static final int resourceId7f110031 = 2131820593;
    public static final int resourceId7f1100fb = 2131820795;
    public static final int resourceId7f1103cb = 2131821515;
    public static final int resourceId7f110032 = 2131820594;
    public static final int resourceId7f1100fc = 2131820796;
    public static final int resourceId7f1103cc = 2131821516;
    public static final int resourceId7f110033 = 2131820595;
    public static final int resourceId7f1100fd = 2131820797;
    public static final int resourceId7f1103cd = 2131821517;
    public static final int resourceId7f110034 = 2131820596;
    /**
     * 0x100 is 256, giving 2131820800; suffixes compare as numbers, so …100 comes after …0fd (253)
     * in its run.
     */
    public static final int resourceId7f110100 = 2131820800;
    public static final int resourceId7f1103cf = 2131821519;
    public static final int resourceId7f110035 = 2131820597;
    public static final int resourceId7f110102 = 2131820802;
    public static final int resourceId7f1103d2 = 2131821522;
    public static final int resourceId7f110037 = 2131820599;
    public static final int resourceId7f11012a = 2131820842;
    public static final int resourceId7f1103ea = 2131821546;
    public static final int resourceId7f110038 = 2131820600;
    public static final int resourceId7f11012b = 2131820843;
    public static final int resourceId7f1103eb = 2131821547;
    public static final int resourceId7f110039 = 2131820601;
    public static final int resourceId7f110133 = 2131820851;
    public static final int resourceId7f110408 = 2131821576;
    public static final int resourceId7f11003a = 2131820602;
    public static final int resourceId7f110139 = 2131820857;
    /**
     * 0x455 is 1109: 2131820544 + 1109 = 2131821653.
     */
    public static final int resourceId7f110455 = 2131821653;
    public static final int resourceId7f11006b = 2131820651;
    public static final int resourceId7f11013a = 2131820858;
    public static final int resourceId7f11045b = 2131821659;
    public static final int resourceId7f110081 = 2131820673;
    public static final int resourceId7f110153 = 2131820883;
    public static final int resourceId7f11045c = 2131821660;
    public static final int resourceId7f110086 = 2131820678;
    public static final int resourceId7f110175 = 2131820917;
    public static final int resourceId7f11045d = 2131821661;
    public static final int resourceId7f110096 = 2131820694;
    public static final int resourceId7f11019f = 2131820959;
    public static final int resourceId7f11045e = 2131821662;
    public static final int resourceId7f110098 = 2131820696;
    public static final int resourceId7f1101a2 = 2131820962;
    public static final int resourceId7f11046b = 2131821675;
    public static final int resourceId7f11009e = 2131820702;
    public static final int resourceId7f1101a4 = 2131820964;
    public static final int resourceId7f11046d = 2131821677;
    public static final int resourceId7f11009f = 2131820703;
    public static final int resourceId7f1101b0 = 2131820976;
    public static final int resourceId7f11046e = 2131821678;
    public static final int resourceId7f1100a0 = 2131820704;
    public static final int resourceId7f1101b1 = 2131820977;
    public static final int resourceId7f11046f = 2131821679;
    public static final int resourceId7f1100a1 = 2131820705;
    public static final int resourceId7f1101b2 = 2131820978;
    public static final int resourceId7f110470 = 2131821680;
    public static final int resourceId7f1100a2 = 2131820706;
    public static final int resourceId7f1101b3 = 2131820979;
    public static final int resourceId7f110471 = 2131821681;
    public static final int resourceId7f1100a5 = 2131820709;
    public static final int resourceId7f1101b8 = 2131820984;
    public static final int resourceId7f110473 = 2131821683;
    public static final int resourceId7f1100a6 = 2131820710;
    public static final int resourceId7f1101b9 = 2131820985;
    public static final int resourceId7f11048b = 2131821707;
    /**
     * …0ac closes this run one below …0ad, the first declaration in the class: 2131820716 + 1 =
     * 2131820717.
     */
    public static final int resourceId7f1100ac = 2131820716;
    public static final int resourceId7f1101d5 = 2131821013;
    /**
     * …496 closes the last run three below …499 from the opening stretch: 2131821718 + 3 =
     * 2131821721. Every name begins with 7f, under 0x80000000, so each value is a positive int.
     */
    public static final int resourceId7f110496 = 2131821718;
}
