/*
 * Holds fixed tables of 32-bit identifiers as public static final int arrays, next to many small
 * int constants whose values all lie between 0 and 74. Each array is built once when the class
 * initializes, and every element falls in one of two ranges: values starting 0x0101 or values
 * starting 0x7f03. Within every array the values strictly ascend, with the 0x0101 range first, so
 * no array holds a duplicate. The int constants are compile-time constants, so Java copies their
 * values into each class that reads them, and a changed value reaches those classes only after
 * they are recompiled.
 */
package unnamed;

/**
 * <p>Attribute resource id arrays and the index constants into them.</p>
 */
public abstract class ResourceIds2 {
    /**
     * The suffix digit groups the constants into families whose values mostly climb by one from
     * letter to letter; the 4-suffix uppercase family, for example, runs unbroken from ID_A4 = 0xb
     * (11) to ID_Z4 = 0x24 (36).
     */
    public static final int ID_A = 0x12;
    public static final int ID_A0 = 0;
    public static final int ID_A1 = 0x10;
    public static final int ID_A3 = 6;
    public static final int ID_A4 = 0xb;
    /**
     * ID_A5 = 0x41 (65) opens the uppercase 5-suffix run that ends at ID_J5 = 0x4a (74). The
     * lowercase run ID_a5 to ID_z5 covers 0x25 to 0x3e (37 to 62), so no constant in this class
     * holds 0x3f or 0x40.
     */
    public static final int ID_A5 = 0x41;
    /**
     * IDS_a has 9 entries, so positions 0 to 8 exist. Values are found by position, so inserting
     * or removing an entry shifts every later position and changes what any constant used as a
     * position selects.
     */
    public static final int[] IDS_a = {0x10100d4, 0x101048f, 0x1010540, 0x7f0301cf, 0x7f0301ec, 0x7f030334, 0x7f030335, 0x7f030336, 0x7f0304ad};
    public static final int ID_B = 0x13;
    public static final int ID_B0 = 1;
    public static final int ID_B1 = 0x11;
    public static final int ID_B3 = 7;
    public static final int ID_B4 = 0xc;
    public static final int ID_B5 = 0x42;
    /**
     * IDS_b holds two adjacent pairs, 0x7f0304a4/0x7f0304a5 and 0x7f0304a9/0x7f0304aa; the values
     * between them, 0x7f0304a7 and 0x7f0304a8, make up IDS_A2.
     */
    public static final int[] IDS_b = {0x7f0304a4, 0x7f0304a5, 0x7f0304a9, 0x7f0304aa};
    public static final int ID_C = 0x14;
    public static final int ID_C1 = 0x12;
    public static final int ID_C2 = 0;
    public static final int ID_C3 = 8;
    public static final int ID_C4 = 0xd;
    public static final int ID_C5 = 0x43;
    /**
     * Three consecutive values, 0x7f03032e to 0x7f030330, so positions 0, 1 and 2 are the only
     * valid ones.
     */
    public static final int[] IDS_c = {0x7f03032e, 0x7f03032f, 0x7f030330};
    public static final int ID_D = 0x15;
    public static final int ID_D0 = 0;
    public static final int ID_D1 = 0x13;
    public static final int ID_D2 = 1;
    public static final int ID_D3 = 9;
    public static final int ID_D4 = 0xe;
    public static final int ID_D5 = 0x44;
    /**
     * 28 entries. The run from 0x7f030057 lacks 0x7f03005d, so value and position stop moving
     * together there: position 7 holds 0x7f03005c and position 8 holds 0x7f03005e.
     */
    public static final int[] IDS_d = {0x7f030041, 0x7f03004d, 0x7f030057, 0x7f030058, 0x7f030059, 0x7f03005a, 0x7f03005b, 0x7f03005c, 0x7f03005e, 0x7f03005f, 0x7f030060, 0x7f030061, 0x7f030062, 0x7f030063, 0x7f030064, 0x7f030065, 0x7f030066, 0x7f030067, 0x7f030068, 0x7f030270, 0x7f030271, 0x7f0302d9, 0x7f030391, 0x7f030396, 0x7f0303e8, 0x7f0303eb, 0x7f0305a5, 0x7f0305a6};
    public static final int ID_E = 0x16;
    public static final int ID_E0 = 1;
    public static final int ID_E1 = 0x15;
    public static final int ID_E2 = 2;
    public static final int ID_E4 = 0xf;
    public static final int ID_E5 = 0x45;
    /**
     * 16 entries; only position 0 holds a 0x0101-range value, and positions 12 to 15 hold
     * 0x7f0305b5, 0x7f0305b7, 0x7f0305b8 and 0x7f0305b9.
     */
    public static final int[] IDS_e = {0x1010139, 0x7f030261, 0x7f030288, 0x7f03028b, 0x7f030290, 0x7f0303a0, 0x7f030473, 0x7f030475, 0x7f030576, 0x7f030579, 0x7f03058a, 0x7f0305af, 0x7f0305b5, 0x7f0305b7, 0x7f0305b8, 0x7f0305b9};
    /**
     * ID_F = 0x18 follows ID_E = 0x16, so the uppercase letter-only family skips 0x17.
     */
    public static final int ID_F = 0x18;
    public static final int ID_F0 = 2;
    public static final int ID_F1 = 0x16;
    public static final int ID_F2 = 3;
    public static final int ID_F3 = 0;
    public static final int ID_F4 = 0x10;
    public static final int ID_F5 = 0x46;
    /**
     * 17 entries; positions 3 through 9 hold the seven consecutive values 0x7f03020f to
     * 0x7f030215.
     */
    public static final int[] IDS_f = {0x7f030029, 0x7f030055, 0x7f0301cf, 0x7f03020f, 0x7f030210, 0x7f030211, 0x7f030212, 0x7f030213, 0x7f030214, 0x7f030215, 0x7f030265, 0x7f03039c, 0x7f0303e1, 0x7f0303f7, 0x7f0303f9, 0x7f0303fa, 0x7f03043a};
    public static final int ID_G1 = 0x17;
    public static final int ID_G3 = 1;
    public static final int ID_G4 = 0x11;
    public static final int ID_G5 = 0x47;
    /**
     * Ends with 0x7f03045b and 0x7f030466, a pair that sits side by side in many arrays here, for
     * example at positions 22 and 23 of IDS_h, and that alone makes up IDS_J2.
     */
    public static final int[] IDS_g = {0x1010140, 0x7f03014c, 0x7f03029d, 0x7f03045b, 0x7f030466};
    public static final int ID_H = 0;
    public static final int ID_H2 = 0;
    public static final int ID_H3 = 2;
    public static final int ID_H4 = 0x12;
    public static final int ID_H5 = 0x48;
    /**
     * 25 entries. Its first five values are also the first five of IDS_O3, so positions 0 to 4
     * select the same value in both arrays.
     */
    public static final int[] IDS_h = {0x101011f, 0x1010120, 0x1010440, 0x7f030055, 0x7f03006f, 0x7f030070, 0x7f030071, 0x7f030072, 0x7f030073, 0x7f030074, 0x7f030076, 0x7f030077, 0x7f030078, 0x7f030079, 0x7f030256, 0x7f030353, 0x7f030354, 0x7f030355, 0x7f0303f7, 0x7f0303f9, 0x7f0303fa, 0x7f0303fe, 0x7f03045b, 0x7f030466, 0x7f030472};
    public static final int ID_I1 = 0;
    public static final int ID_I2 = 1;
    public static final int ID_I3 = 3;
    public static final int ID_I4 = 0x13;
    public static final int ID_I5 = 0x49;
    /**
     * Eleven consecutive values, so a value's position is the value minus 0x7f0300b3; 0x7f0300b8,
     * for example, sits at position 5.
     */
    public static final int[] IDS_G = {0x7f0300b3, 0x7f0300b4, 0x7f0300b5, 0x7f0300b6, 0x7f0300b7, 0x7f0300b8, 0x7f0300b9, 0x7f0300ba, 0x7f0300bb, 0x7f0300bc, 0x7f0300bd};
    public static final int ID_J = 0;
    public static final int ID_J1 = 1;
    public static final int ID_J3 = 4;
    public static final int ID_J4 = 0x14;
    public static final int ID_J5 = 0x4a;
    /**
     * 42 entries, valid positions 0 to 41: seven 0x0101-range values, then 35 from 0x7f03, with
     * the consecutive values 0x7f0300f2 to 0x7f0300f8 at positions 25 to 31.
     */
    public static final int[] IDS_I = {0x1010034, 0x1010095, 0x1010098, 0x10100ab, 0x101011f, 0x101014f, 0x10101e5, 0x7f0300c7, 0x7f0300c8, 0x7f0300cc, 0x7f0300cd, 0x7f0300d0, 0x7f0300d1, 0x7f0300d2, 0x7f0300d4, 0x7f0300d5, 0x7f0300d6, 0x7f0300d7, 0x7f0300d8, 0x7f0300d9, 0x7f0300da, 0x7f0300df, 0x7f0300e0, 0x7f0300e1, 0x7f0300e3, 0x7f0300f2, 0x7f0300f3, 0x7f0300f4, 0x7f0300f5, 0x7f0300f6, 0x7f0300f7, 0x7f0300f8, 0x7f0301e0, 0x7f030262, 0x7f030274, 0x7f030279, 0x7f03043d, 0x7f03045b, 0x7f030466, 0x7f03047b, 0x7f030526, 0x7f030535};
    /**
     * ID_H and ID_J are both 0 and ID_K is 1, but ID_L is 3, so the uppercase letter-only family
     * skips 2 before climbing by one to ID_Z = 0x11.
     */
    public static final int ID_K = 1;
    public static final int ID_K1 = 2;
    public static final int ID_K2 = 0;
    public static final int ID_K3 = 5;
    public static final int ID_K4 = 0x15;
    /**
     * 7 entries; the last two, 0x7f030458 and 0x7f030488, appear again in IDS_O1.
     */
    public static final int[] IDS_x0 = {0x7f0300c6, 0x7f0300db, 0x7f0300dc, 0x7f0300dd, 0x7f030458, 0x7f030487, 0x7f030488};
    public static final int[] IDS_y0 = {0x7f030287, 0x7f03028a, 0x7f03028c, 0x7f03028e, 0x7f03028f};
    public static final int[] IDS_z0 = {0x7f0300ee, 0x7f0300f1};
    public static final int[] IDS_C0 = {0x7f0300ef, 0x7f030375, 0x7f030459};
    /**
     * 33 entries; positions 7 to 17 hold the eleven consecutive values 0x7f0301f7 to 0x7f030201.
     */
    public static final int[] IDS_G0 = {0x7f0300fe, 0x7f0300ff, 0x7f030100, 0x7f030101, 0x7f030102, 0x7f030103, 0x7f030174, 0x7f0301f7, 0x7f0301f8, 0x7f0301f9, 0x7f0301fa, 0x7f0301fb, 0x7f0301fc, 0x7f0301fd, 0x7f0301fe, 0x7f0301ff, 0x7f030200, 0x7f030201, 0x7f03020d, 0x7f030251, 0x7f030395, 0x7f03044d, 0x7f03044f, 0x7f0304ae, 0x7f0304b9, 0x7f0304bb, 0x7f030558, 0x7f03055a, 0x7f03055b, 0x7f030562, 0x7f030563, 0x7f030566, 0x7f030569};
    public static final int ID_L = 3;
    public static final int ID_L0 = 0;
    public static final int ID_L1 = 3;
    public static final int ID_L2 = 1;
    public static final int ID_L3 = 6;
    public static final int ID_L4 = 0x16;
    /**
     * ID_L5 = 0, ID_M5 = 1 and ID_N5 = 2 form a short 5-suffix run apart from the runs starting at
     * 0x25 and 0x41.
     */
    public static final int ID_L5 = 0;
    public static final int[] IDS_H0 = {0x7f0302e8, 0x7f0302e9};
    /**
     * Each of these three values also appears in IDS_h.
     */
    public static final int[] IDS_I0 = {0x7f030055, 0x7f0303f7, 0x7f0303fe};
    public static final int[] IDS_J0 = {0x7f0300fd, 0x7f0301cf, 0x7f030203, 0x7f030204, 0x7f030262, 0x7f03047b, 0x7f03047f};
    /**
     * IDS_O0 holds only 0x7f03006d, which is position 0 here.
     */
    public static final int[] IDS_K0 = {0x7f03006d, 0x7f03006e};
    public static final int ID_M = 4;
    public static final int ID_M0 = 1;
    public static final int ID_M1 = 4;
    public static final int ID_M3 = 9;
    public static final int ID_M4 = 0x17;
    public static final int ID_M5 = 1;
    public static final int ID_N = 5;
    public static final int ID_N1 = 5;
    public static final int ID_N2 = 0;
    public static final int ID_N3 = 0xa;
    public static final int ID_N4 = 0x18;
    public static final int ID_N5 = 2;
    /**
     * 17 entries. Position 0 holds 0x101000e, the same value that opens IDS_H1, IDS_O1, IDS_U3 and
     * IDS_o4.
     */
    public static final int[] IDS_N0 = {0x101000e, 0x7f030055, 0x7f030056, 0x7f03007e, 0x7f0301cf, 0x7f0301e0, 0x7f030216, 0x7f030217, 0x7f030262, 0x7f030272, 0x7f030393, 0x7f03041c, 0x7f03043d, 0x7f03045b, 0x7f030466, 0x7f03047b, 0x7f0305a0};
    public static final int ID_O = 6;
    public static final int ID_O2 = 1;
    public static final int ID_O4 = 0x19;
    /**
     * One entry, so only position 0 is valid.
     */
    public static final int[] IDS_O0 = {0x7f03006d};
    public static final int ID_P = 7;
    public static final int ID_P0 = 0;
    public static final int ID_P1 = 0;
    public static final int ID_P3 = 2;
    public static final int ID_P4 = 0x1a;
    public static final int ID_Q = 8;
    public static final int ID_Q1 = 2;
    public static final int ID_Q3 = 3;
    public static final int ID_Q4 = 0x1b;
    /**
     * The last four values are the first four of IDS_W0, at positions 1 to 4 here but 0 to 3
     * there.
     */
    public static final int[] IDS_Q0 = {0x7f030055, 0x7f030351, 0x7f030353, 0x7f030354, 0x7f030355};
    public static final int ID_R = 9;
    public static final int ID_R1 = 4;
    public static final int ID_R2 = 0;
    public static final int ID_R3 = 4;
    public static final int ID_R4 = 0x1c;
    public static final int[] IDS_R0 = {0x7f03026d, 0x7f030339};
    public static final int ID_S = 0xa;
    public static final int ID_S1 = 7;
    public static final int ID_S2 = 1;
    public static final int ID_S3 = 5;
    public static final int ID_S4 = 0x1d;
    /**
     * Two 0x0101-range values at positions 0 and 1, then 0x7f030253 at position 2.
     */
    public static final int[] IDS_S0 = {0x1010109, 0x1010200, 0x7f030253};
    public static final int ID_T = 0xb;
    public static final int ID_T0 = 0;
    public static final int ID_T2 = 2;
    public static final int ID_T3 = 6;
    public static final int ID_T4 = 0x1e;
    public static final int ID_U = 0xc;
    public static final int ID_U0 = 1;
    public static final int ID_U1 = 1;
    public static final int ID_U2 = 3;
    public static final int ID_U4 = 0x1f;
    /**
     * 9 entries; after the four shared with IDS_Q0, positions 4 to 8 hold 0x7f0303f7, 0x7f0303f9,
     * 0x7f0303fa, 0x7f0303fc and 0x7f0303fe.
     */
    public static final int[] IDS_W0 = {0x7f030351, 0x7f030353, 0x7f030354, 0x7f030355, 0x7f0303f7, 0x7f0303f9, 0x7f0303fa, 0x7f0303fc, 0x7f0303fe};
    public static final int ID_V = 0xd;
    public static final int ID_V0 = 2;
    public static final int ID_V1 = 2;
    public static final int ID_V2 = 4;
    public static final int ID_V4 = 0x20;
    public static final int[] IDS_X0 = {0x7f030286, 0x7f03028d, 0x7f030586, 0x7f030588, 0x7f030589};
    public static final int ID_W = 0xe;
    public static final int ID_W1 = 3;
    public static final int ID_W4 = 0x21;
    public static final int ID_X = 0xf;
    public static final int ID_X1 = 4;
    public static final int ID_X2 = 0;
    public static final int ID_X3 = 0;
    public static final int ID_X4 = 0x22;
    public static final int ID_Y = 0x10;
    public static final int ID_Y1 = 5;
    public static final int ID_Y2 = 1;
    public static final int ID_Y3 = 1;
    public static final int ID_Y4 = 0x23;
    public static final int[] IDS_Y0 = {0x7f030153, 0x7f030154, 0x7f030163, 0x7f03028b, 0x7f03028f};
    public static final int ID_Z = 0x11;
    public static final int ID_Z1 = 7;
    public static final int ID_Z2 = 2;
    public static final int ID_Z3 = 2;
    public static final int ID_Z4 = 0x24;
    /**
     * The first four values are consecutive, 0x7f03004e to 0x7f030051, and position 4 holds
     * 0x7f030055, a value also found in IDS_f, IDS_h, IDS_N0, IDS_Q0 and others.
     */
    public static final int[] IDS_Z0 = {0x7f03004e, 0x7f03004f, 0x7f030050, 0x7f030051, 0x7f030055};
    /**
     * ID_a0 = 0x12 carries on from the lowercase letter-only run ID_i = 0 to ID_z = 0x11, and the
     * 0-suffix lowercase run climbs by one from here to ID_t0 = 0x25.
     */
    public static final int ID_a0 = 0x12;
    public static final int ID_a2 = 8;
    public static final int ID_a4 = 3;
    public static final int ID_a5 = 0x25;
    /**
     * Six consecutive values, so position equals value minus 0x7f030356.
     */
    public static final int[] IDS_a1 = {0x7f030356, 0x7f030357, 0x7f030358, 0x7f030359, 0x7f03035a, 0x7f03035b};
    public static final int ID_b0 = 0x13;
    public static final int ID_b2 = 9;
    public static final int ID_b4 = 4;
    public static final int ID_b5 = 0x26;
    public static final int[] IDS_b1 = {0x1010220, 0x101048c, 0x7f0301c7, 0x7f030482, 0x7f030483, 0x7f030484, 0x7f030485};
    public static final int ID_c0 = 0x14;
    /**
     * ID_c1 to ID_i1 climb from 0 to 6; a second 1-suffix run goes from ID_k1 = 0 to ID_z1 = 0xf
     * and carries on in ID_A1 = 0x10 to ID_D1 = 0x13, then ID_E1 = 0x15 to ID_G1 = 0x17, skipping
     * 0x14.
     */
    public static final int ID_c1 = 0;
    public static final int ID_c2 = 0xa;
    public static final int ID_c3 = 0;
    public static final int ID_c4 = 5;
    public static final int ID_c5 = 0x27;
    public static final int ID_d0 = 0x15;
    public static final int ID_d1 = 1;
    public static final int ID_d3 = 1;
    public static final int ID_d4 = 6;
    public static final int ID_d5 = 0x28;
    public static final int ID_e0 = 0x16;
    public static final int ID_e1 = 2;
    /**
     * The 2-suffix lowercase run ID_e2 = 0 to ID_n2 = 9 climbs by one with no gaps.
     */
    public static final int ID_e2 = 0;
    public static final int ID_e3 = 2;
    public static final int ID_e4 = 7;
    public static final int ID_e5 = 0x29;
    public static final int ID_f0 = 0x17;
    public static final int ID_f1 = 3;
    public static final int ID_f2 = 1;
    public static final int ID_f3 = 3;
    public static final int ID_f4 = 8;
    public static final int ID_f5 = 0x2a;
    public static final int ID_g0 = 0x18;
    public static final int ID_g1 = 4;
    public static final int ID_g2 = 2;
    public static final int ID_g3 = 4;
    public static final int ID_g4 = 9;
    public static final int ID_g5 = 0x2b;
    public static final int ID_h0 = 0x19;
    public static final int ID_h1 = 5;
    public static final int ID_h2 = 3;
    public static final int ID_h5 = 0x2c;
    public static final int ID_i = 0;
    public static final int ID_i0 = 0x1a;
    public static final int ID_i1 = 6;
    public static final int ID_i2 = 4;
    /**
     * ID_i4, ID_n4 and ID_p4 are each 0; the other lowercase 4-suffix values form ID_a4 = 3 to
     * ID_g4 = 9 and ID_q4 = 1 to ID_z4 = 0xa.
     */
    public static final int ID_i4 = 0;
    public static final int ID_i5 = 0x2d;
    public static final int ID_j = 1;
    public static final int ID_j0 = 0x1b;
    public static final int ID_j2 = 5;
    public static final int ID_j5 = 0x2e;
    public static final int ID_k = 2;
    public static final int ID_k0 = 0x1c;
    public static final int ID_k1 = 0;
    public static final int ID_k2 = 6;
    public static final int ID_k5 = 0x2f;
    public static final int ID_l = 3;
    public static final int ID_l0 = 0x1d;
    public static final int ID_l1 = 1;
    public static final int ID_l2 = 7;
    public static final int ID_l5 = 0x30;
    public static final int ID_m = 4;
    public static final int ID_m0 = 0x1e;
    public static final int ID_m1 = 2;
    public static final int ID_m2 = 8;
    public static final int ID_m3 = 0;
    public static final int ID_m5 = 0x31;
    public static final int ID_n = 5;
    public static final int ID_n0 = 0x1f;
    public static final int ID_n1 = 3;
    public static final int ID_n2 = 9;
    public static final int ID_n4 = 0;
    public static final int ID_n5 = 0x32;
    public static final int ID_o = 6;
    public static final int ID_o0 = 0x20;
    public static final int ID_o1 = 4;
    public static final int ID_o5 = 0x33;
    public static final int ID_p = 7;
    public static final int ID_p0 = 0x21;
    public static final int ID_p1 = 5;
    public static final int ID_p4 = 0;
    public static final int ID_p5 = 0x34;
    public static final int ID_q = 8;
    public static final int ID_q0 = 0x22;
    public static final int ID_q1 = 6;
    public static final int ID_q2 = 0;
    public static final int ID_q3 = 0;
    public static final int ID_q4 = 1;
    public static final int ID_q5 = 0x35;
    public static final int ID_r = 9;
    public static final int ID_r0 = 0x23;
    public static final int ID_r1 = 7;
    public static final int ID_r2 = 1;
    public static final int ID_r4 = 2;
    public static final int ID_r5 = 0x36;
    public static final int ID_s = 0xa;
    public static final int ID_s0 = 0x24;
    public static final int ID_s1 = 8;
    public static final int ID_s2 = 2;
    public static final int ID_s4 = 3;
    public static final int ID_s5 = 0x37;
    public static final int ID_t = 0xb;
    public static final int ID_t0 = 0x25;
    public static final int ID_t1 = 9;
    public static final int ID_t2 = 3;
    public static final int ID_t4 = 4;
    public static final int ID_t5 = 0x38;
    public static final int ID_u = 0xc;
    /**
     * ID_u0 = 0x27 follows ID_t0 = 0x25, so 0x26 is held by no lowercase 0-suffix constant; the
     * run then climbs to ID_w0 = 0x29.
     */
    public static final int ID_u0 = 0x27;
    public static final int ID_u1 = 0xa;
    public static final int ID_u2 = 4;
    /**
     * ID_u3 to ID_z3 run from 0 to 5; ID_c3 to ID_g3 form an earlier run from 0 to 4, and ID_m3
     * and ID_q3 are lone zeros.
     */
    public static final int ID_u3 = 0;
    public static final int ID_u4 = 5;
    public static final int ID_u5 = 0x39;
    public static final int ID_v = 0xd;
    public static final int ID_v0 = 0x28;
    public static final int ID_v1 = 0xb;
    /**
     * ID_v2 = 6 follows ID_u2 = 4, so the run from ID_q2 = 0 to ID_z2 = 0xa skips 5.
     */
    public static final int ID_v2 = 6;
    public static final int ID_v3 = 1;
    public static final int ID_v4 = 6;
    public static final int ID_v5 = 0x3a;
    public static final int ID_w = 0xe;
    public static final int ID_w0 = 0x29;
    public static final int ID_w1 = 0xc;
    public static final int ID_w2 = 7;
    public static final int ID_w3 = 2;
    public static final int ID_w4 = 7;
    public static final int ID_w5 = 0x3b;
    public static final int ID_x = 0xf;
    public static final int ID_x1 = 0xd;
    public static final int ID_x2 = 8;
    public static final int ID_x3 = 3;
    public static final int ID_x4 = 8;
    public static final int ID_x5 = 0x3c;
    public static final int ID_y = 0x10;
    public static final int ID_y1 = 0xe;
    public static final int ID_y2 = 9;
    public static final int ID_y3 = 4;
    public static final int ID_y4 = 9;
    public static final int ID_y5 = 0x3d;
    public static final int ID_z = 0x11;
    public static final int ID_z1 = 0xf;
    public static final int ID_z2 = 0xa;
    public static final int ID_z3 = 5;
    public static final int ID_z4 = 0xa;
    public static final int ID_z5 = 0x3e;
    /**
     * 24 entries; positions 2 to 5 hold 0x10101b7 to 0x10101ba, the same four values that open
     * IDS_d2.
     */
    public static final int[] IDS_j1 = {0x10100d4, 0x1010106, 0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x10101e5, 0x7f030055, 0x7f030056, 0x7f03017e, 0x7f0301cf, 0x7f030273, 0x7f030275, 0x7f030277, 0x7f030278, 0x7f03027a, 0x7f03027b, 0x7f0303f3, 0x7f03043d, 0x7f03045b, 0x7f030466, 0x7f0304b0, 0x7f0304b1, 0x7f030568};
    /**
     * IDS_H1 and IDS_O1 share five values but differ at position 2 (0x7f03009f against
     * 0x7f0300c5), so one position can select different values in the two arrays.
     */
    public static final int[] IDS_H1 = {0x101000e, 0x1010113, 0x7f03009f, 0x7f030292, 0x7f03045b, 0x7f030466};
    public static final int[] IDS_O1 = {0x101000e, 0x1010113, 0x7f0300c5, 0x7f030292, 0x7f030458, 0x7f03045b, 0x7f030466, 0x7f030488};
    /**
     * 11 entries; positions 2 to 5 hold the consecutive values 0x7f03019a to 0x7f03019d.
     */
    public static final int[] IDS_T1 = {0x101020d, 0x7f030055, 0x7f03019a, 0x7f03019b, 0x7f03019c, 0x7f03019d, 0x7f0303e7, 0x7f030426, 0x7f0305c5, 0x7f0305c6, 0x7f0305c7};
    public static final int[] IDS_d2 = {0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x7f03029a, 0x7f0302a8, 0x7f0302a9, 0x7f0302b0, 0x7f0302b1, 0x7f0302b6};
    public static final int[] IDS_o2 = {0x10101e5, 0x7f0300ae, 0x7f0300c7, 0x7f0300c9, 0x7f0300ca, 0x7f0300cb, 0x7f0300cc, 0x7f03043d, 0x7f03045b, 0x7f030466, 0x7f0304a6, 0x7f0304b0, 0x7f0304b1};
    /**
     * 11 entries; 0x7f0300a2 at position 5 and 0x7f0305a2 at position 10 together make up IDS_G2,
     * and 0x7f0305a2 alone makes up IDS_j4.
     */
    public static final int[] IDS_p2 = {0x1010107, 0x7f030097, 0x7f030099, 0x7f03009b, 0x7f03009c, 0x7f0300a2, 0x7f0300be, 0x7f0300ce, 0x7f0301e1, 0x7f0301e8, 0x7f0305a2};
    public static final int[] IDS_A2 = {0x7f0304a7, 0x7f0304a8};
    public static final int[] IDS_B2 = {0x7f0301ab, 0x7f0301b0, 0x7f0301b1, 0x7f0301b3, 0x7f0302db};
    public static final int[] IDS_G2 = {0x7f0300a2, 0x7f0305a2};
    public static final int[] IDS_J2 = {0x7f03045b, 0x7f030466};
    public static final int[] IDS_M2 = {0x7f030199, 0x7f0304af};
    /**
     * Two runs: 0x7f03053f to 0x7f030542 at positions 0 to 3, and 0x7f03057b to 0x7f03057d at
     * positions 4 to 6.
     */
    public static final int[] IDS_P2 = {0x7f03053f, 0x7f030540, 0x7f030541, 0x7f030542, 0x7f03057b, 0x7f03057c, 0x7f03057d};
    public static final int[] IDS_Q2 = {0x10104b6, 0x1010570, 0x101057f, 0x7f03024f, 0x7f030338};
    /**
     * Its last two values match the last two of IDS_Q2, but at positions 1 and 2 here against 3
     * and 4 there.
     */
    public static final int[] IDS_W2 = {0x1010034, 0x101057f, 0x7f030338};
    public static final int[] IDS_a3 = {0x7f030055, 0x7f0300f0, 0x7f0302ba};
    public static final int[] IDS_b3 = {0x7f03034d, 0x7f03034f, 0x7f0303e1, 0x7f0304ba, 0x7f030559};
    public static final int[] IDS_h3 = {0x1010155, 0x1010159, 0x10101a5, 0x7f0301ed, 0x7f0301ee, 0x7f0301ef, 0x7f0301f0, 0x7f0301f1, 0x7f0301f4, 0x7f030202, 0x7f030352, 0x7f03045b};
    public static final int[] IDS_i3 = {0x7f030027, 0x7f030055, 0x7f0301cf, 0x7f03026e, 0x7f03026f, 0x7f030276, 0x7f030298, 0x7f030299, 0x7f03029b, 0x7f03029e, 0x7f0302a0, 0x7f0302a1, 0x7f0302a5, 0x7f0302a6, 0x7f0302a7, 0x7f0302b3, 0x7f0302b4, 0x7f0302b5, 0x7f0302b6, 0x7f0302d4, 0x7f0302d5, 0x7f0302d8, 0x7f030399, 0x7f03039b};
    public static final int[] IDS_j3 = {0x7f0300fc, 0x7f03016c, 0x7f0301ec, 0x7f0301f3, 0x7f0301f5, 0x7f0301f6, 0x7f03025a, 0x7f03025b, 0x7f0302a3, 0x7f0302af, 0x7f03039d, 0x7f0303f7, 0x7f0303fc, 0x7f0303fe, 0x7f030450, 0x7f03045b, 0x7f030466, 0x7f0304b7};
    /**
     * 38 entries, valid positions 0 to 37; positions 17 to 24 hold the eight consecutive values
     * 0x7f0302a7 to 0x7f0302ae.
     */
    public static final int[] IDS_k3 = {0x10100b3, 0x10100d4, 0x10100dd, 0x101011f, 0x7f030081, 0x7f0301b0, 0x7f0301b1, 0x7f0301c5, 0x7f0301cf, 0x7f0301dd, 0x7f03025a, 0x7f030299, 0x7f03029c, 0x7f03029f, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2, 0x7f0302a7, 0x7f0302a8, 0x7f0302a9, 0x7f0302aa, 0x7f0302ab, 0x7f0302ac, 0x7f0302ad, 0x7f0302ae, 0x7f0302b2, 0x7f0302b4, 0x7f0302b6, 0x7f0302b7, 0x7f03039b, 0x7f03045b, 0x7f030466, 0x7f0304a2, 0x7f0304b3, 0x7f0304b4, 0x7f0304b5, 0x7f0304b6, 0x7f030571};
    /**
     * IDS_l3, IDS_o3 and IDS_p3 each hold one value, so position 0 is their only valid index;
     * IDS_l3's value also sits in IDS_C0.
     */
    public static final int[] IDS_l3 = {0x7f030375};
    public static final int[] IDS_n3 = {0x7f0303a1, 0x7f0305a4};
    public static final int[] IDS_o3 = {0x7f030293};
    public static final int[] IDS_p3 = {0x7f030075};
    public static final int[] IDS_r3 = {0x1010034, 0x101011f, 0x101014f, 0x1010150, 0x7f030055, 0x7f03019f, 0x7f0301a1, 0x7f0301cf, 0x7f030252, 0x7f030263, 0x7f030334, 0x7f030335, 0x7f0303e1, 0x7f0304b0, 0x7f0304b1, 0x7f030523, 0x7f030557};
    /**
     * 29 entries, the first seven from the 0x0101 range.
     */
    public static final int[] IDS_s3 = {0x1010034, 0x10100da, 0x101011f, 0x101014f, 0x1010150, 0x1010220, 0x1010264, 0x7f030037, 0x7f030038, 0x7f030044, 0x7f03004b, 0x7f030055, 0x7f0300f2, 0x7f03014b, 0x7f0301a0, 0x7f030257, 0x7f03025a, 0x7f030263, 0x7f03027c, 0x7f0302e0, 0x7f030422, 0x7f030423, 0x7f030451, 0x7f030452, 0x7f030453, 0x7f0304b8, 0x7f0304c2, 0x7f0305a1, 0x7f0305ad};
    /**
     * Ten values from 0x7f030179 to 0x7f030183 with 0x7f03017e absent, so positions 0 to 4 equal
     * the value minus 0x7f030179 and positions 5 to 9 equal the value minus 0x7f03017a.
     */
    public static final int[] IDS_t3 = {0x7f030179, 0x7f03017a, 0x7f03017b, 0x7f03017c, 0x7f03017d, 0x7f03017f, 0x7f030180, 0x7f030181, 0x7f030182, 0x7f030183};
    public static final int[] IDS_E3 = {0x7f03016d, 0x7f03016e, 0x7f03016f, 0x7f030170, 0x7f030171, 0x7f030172, 0x7f030173, 0x7f03045b, 0x7f030466, 0x7f0304b0, 0x7f0304b1};
    public static final int[] IDS_O3 = {0x101011f, 0x1010120, 0x1010440, 0x7f030055, 0x7f03006f, 0x7f030178, 0x7f03045b, 0x7f030466};
    /**
     * 41 entries, valid positions 0 to 40, the first six from the 0x0101 range.
     */
    public static final int[] IDS_U3 = {0x101000e, 0x1010024, 0x10100c4, 0x1010146, 0x10102de, 0x10102df, 0x7f0300bf, 0x7f030258, 0x7f030259, 0x7f0302d3, 0x7f0302d6, 0x7f0303a2, 0x7f03053c, 0x7f03053d, 0x7f03053e, 0x7f030543, 0x7f030544, 0x7f030545, 0x7f030549, 0x7f03054a, 0x7f03054b, 0x7f03054c, 0x7f03054d, 0x7f030551, 0x7f030552, 0x7f030553, 0x7f030554, 0x7f030576, 0x7f030577, 0x7f030578, 0x7f03057a, 0x7f03057e, 0x7f03057f, 0x7f030580, 0x7f030581, 0x7f030582, 0x7f030583, 0x7f030584, 0x7f030585, 0x7f030587, 0x7f030589};
    public static final int[] IDS_V3 = {0x7f03048b, 0x7f03048c, 0x7f03048d};
    public static final int[] IDS_W3 = {0x101011f, 0x7f030025, 0x7f03003a, 0x7f030052, 0x7f030055, 0x7f030056, 0x7f0301cf, 0x7f03038f, 0x7f03045b, 0x7f030466};
    public static final int[] IDS_h4 = {0x7f0305ba};
    public static final int[] IDS_j4 = {0x7f0305a2};
    public static final int[] IDS_k4 = {0x1010002, 0x10100f2, 0x101014f};
    /**
     * 27 entries: 0x7f0304c8 to 0x7f0304dd at positions 0 to 21, then 0x7f0304df and 0x7f0304e0 at
     * 22 and 23, and 0x7f0304e2 to 0x7f0304e4 at 24 to 26.
     */
    public static final int[] IDS_l4 = {0x7f0304c8, 0x7f0304c9, 0x7f0304ca, 0x7f0304cb, 0x7f0304cc, 0x7f0304cd, 0x7f0304ce, 0x7f0304cf, 0x7f0304d0, 0x7f0304d1, 0x7f0304d2, 0x7f0304d3, 0x7f0304d4, 0x7f0304d5, 0x7f0304d6, 0x7f0304d7, 0x7f0304d8, 0x7f0304d9, 0x7f0304da, 0x7f0304db, 0x7f0304dc, 0x7f0304dd, 0x7f0304df, 0x7f0304e0, 0x7f0304e2, 0x7f0304e3, 0x7f0304e4};
    public static final int[] IDS_m4 = {0x7f03052b};
    /**
     * 75 entries, the longest array here, so positions 0 to 74 are valid; 74 is 0x4a, the value of
     * ID_J5 and the largest constant in the class. Positions 63 and 64 hold the common pair
     * 0x7f03045b and 0x7f030466.
     */
    public static final int[] IDS_o4 = {0x101000e, 0x101009a, 0x101011f, 0x101013f, 0x1010150, 0x1010157, 0x101015a, 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c, 0x7f03008d, 0x7f03008e, 0x7f03008f, 0x7f030090, 0x7f030184, 0x7f030185, 0x7f030186, 0x7f030187, 0x7f030188, 0x7f030189, 0x7f03018c, 0x7f03018d, 0x7f0301d5, 0x7f0301d6, 0x7f0301d7, 0x7f0301d8, 0x7f0301d9, 0x7f0301da, 0x7f0301db, 0x7f0301dc, 0x7f0301e2, 0x7f0301e3, 0x7f0301e4, 0x7f0301e5, 0x7f0301e6, 0x7f0301e7, 0x7f0301e9, 0x7f0301ea, 0x7f0301f2, 0x7f03025d, 0x7f03025e, 0x7f03025f, 0x7f030260, 0x7f030266, 0x7f030267, 0x7f030268, 0x7f030269, 0x7f03026a, 0x7f030402, 0x7f030403, 0x7f030404, 0x7f030405, 0x7f030406, 0x7f03040f, 0x7f030410, 0x7f030411, 0x7f030418, 0x7f030419, 0x7f03041a, 0x7f03045b, 0x7f030466, 0x7f03049b, 0x7f03049c, 0x7f03049d, 0x7f03049e, 0x7f03049f, 0x7f0304a0, 0x7f0304a1, 0x7f0304bf, 0x7f0304c0, 0x7f0304c1};
    public static final int[] IDS_K5 = {0x1010034, 0x7f0301de, 0x7f0301df};
    /**
     * 9 entries: seven 0x0101-range values, then 0x7f030055 and 0x7f03047a at positions 7 and 8.
     */
    public static final int[] IDS_O5 = {0x1010034, 0x1010098, 0x10100d5, 0x10100f6, 0x101013f, 0x1010140, 0x101014f, 0x7f030055, 0x7f03047a};
}
