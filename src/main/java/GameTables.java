/**
 * Holds the game's shared constant tables as interface fields, so any implementer, such as
 * SoundPlayer, can read them unqualified. Static builder methods fill the larger arrays once, when
 * the interface is initialized, in the order the fields are written. The three reward entry tables
 * are joined end to end into levelHints, one row per level, so they must be built before it. Speed
 * and friction constants pass through Codec.toFixed, and sineTable and tanTable give integer
 * trigonometry over a 256-step turn with 256 standing for 1.0.
 */
interface GameTables extends AttackPatterns {

    /**
     * Four byte values, each at most 15, so any of them fits in the low four bits of a byte.
     */
    byte[] nibbleCodes = {15, 12, 6, 7};
    /**
     * Integer division runs after scaling, so the fraction survives only when Codec.toFixed makes
     * its result large enough; too small a scale would truncate these to 0.
     */
    int brakeRate = Codec.toFixed(75) / 100;
    /**
     * If toFixed scales by 256, toFixed(99) is 25344 and the division gives 253, just under 0.99 ×
     * 256 = 253.44, because the fraction below one unit is dropped.
     */
    int BOOST_FRICTION = Codec.toFixed(99) / 100;
    /**
     * The smallest of these fractions and the first to vanish: toFixed(8) must reach 1000 for a
     * nonzero result, so a scale of 256 gives 2048 / 1000 = 2 while a scale of 100 gives 800 /
     * 1000 = 0.
     */
    int MIN_SPEED = Codec.toFixed(8) / 1000;
    /**
     * Whole values with no division after scaling, so they lose nothing to truncation; with a
     * scale of 256 these two would be 5120 and 1792.
     */
    int limit20 = Codec.toFixed(20);
    int limit7 = Codec.toFixed(7);
    /**
     * Thousandths like FRICTION, but 2000 / 1000 is exactly 2 units, so when toFixed is a plain
     * multiply this equals toFixed(2) with no loss.
     */
    int ACCELERATION = Codec.toFixed(2000) / 1000;
    /**
     * With a scale of 256, toFixed(980) is 250880 and dividing by 1000 gives 250, slightly under
     * 0.98 × 256 = 250.88, so truncation rounds this factor down.
     */
    int FRICTION = Codec.toFixed(980) / 1000;
    /**
     * Ten distinct powers of two covering bits 0 to 9 each exactly once in shuffled order, so
     * ORing all of them gives 1023 and flagBits[0] selects bit 8, not bit 0.
     */
    int[] flagBits = {256, 64, 512, 8, 16, 4, 1, 32, 128, 2};

    /**
     * Each row holds four shorts. Across this table and the two below, the first two columns form
     * a pair (first 0 to 9, second 0 to 2) and no pair appears twice, giving 29 distinct pairs in
     * all: (1, 0), the eyes a new creature starts with, is no reward.
     */
    static short[][] buildPrimaryEntries() {
        // Thirteen rows, which buildLevelHints places first, so in this row order they are the
        // rewards of levels 1 to 13.
        short[][] entries = new short[13][];
        // The fourth column differs from row to row and runs from 61 to 90 across the three
        // tables, each value used once but 76, the name of those eyes.
        entries[0] = new short[]{8, 0, 51, 61};
        // The third column follows from the first alone: part 8 always has 51, part 2 has 60, part
        // 0 has 59, part 3 has 57, one distinct value from 51 to 60 per part across all three
        // tables.
        entries[1] = new short[]{2, 2, 60, 84};
        // The fourth column is three consecutive values per part, offset by the second column:
        // part 0 owns 88, 89 and 90 for variants 0, 1 and 2, so this row, (0, 0), takes 88.
        entries[2] = new short[]{0, 0, 59, 88};
        entries[3] = new short[]{3, 2, 57, 69};
        entries[4] = new short[]{3, 0, 57, 67};
        entries[5] = new short[]{0, 2, 59, 90};
        entries[6] = new short[]{4, 0, 56, 73};
        entries[7] = new short[]{6, 2, 52, 66};
        entries[8] = new short[]{7, 2, 55, 81};
        entries[9] = new short[]{5, 1, 58, 86};
        entries[10] = new short[]{9, 0, 54, 70};
        entries[11] = new short[]{6, 1, 52, 65};
        entries[12] = new short[]{9, 2, 54, 72};
        return entries;
    }

    static short[][] buildSecondaryEntries() {
        // Four rows placed after the primary thirteen, so they reward levels 14 to 17; level 15,
        // for example, reads row 1, {1, 2, 53, 78}.
        short[][] entries = new short[4][];
        entries[0] = new short[]{5, 0, 58, 85};
        entries[1] = new short[]{1, 2, 53, 78};
        entries[2] = new short[]{8, 2, 51, 63};
        entries[3] = new short[]{7, 1, 55, 80};
        return entries;
    }

    static short[][] buildTertiaryEntries() {
        // Twelve rows placed last, rewarding levels 18 to 29; row 11, {8, 1, 51, 62}, is level 29.
        short[][] entries = new short[12][];
        entries[0] = new short[]{0, 1, 59, 89};
        entries[1] = new short[]{2, 0, 60, 82};
        entries[2] = new short[]{1, 1, 53, 77};
        entries[3] = new short[]{4, 2, 56, 75};
        entries[4] = new short[]{2, 1, 60, 83};
        entries[5] = new short[]{6, 0, 52, 64};
        entries[6] = new short[]{7, 0, 55, 79};
        entries[7] = new short[]{9, 1, 54, 71};
        entries[8] = new short[]{5, 2, 58, 87};
        entries[9] = new short[]{4, 1, 56, 74};
        entries[10] = new short[]{3, 1, 57, 68};
        entries[11] = new short[]{8, 1, 51, 62};
        return entries;
    }

    /**
     * Interface fields are initialized in the order written, so these three must stay above
     * levelHints, whose builder reads their lengths; moved below it, they would still be null at
     * that point and the length read would throw.
     */
    short[][] primaryEntries = GameTables.buildPrimaryEntries();
    short[][] secondaryEntries = GameTables.buildSecondaryEntries();
    short[][] tertiaryEntries = GameTables.buildTertiaryEntries();

    short[][] offsetTable = {
        {100, 300}, {95, 50}, {105, 50}, {100, 50}
    };

    static byte[][] buildPrimaryPattern() {
        // Eight two-value steps in which every even row is {0, 0}; the first values and the second
        // values each sum to 0, so adding all eight in turn ends where it began.
        return new byte[][]{
            {0, 0}, {1, -1}, {0, 0}, {0, 2}, {0, 0}, {-1, 1}, {0, 0}, {0, -2}
        };
    }

    static byte[][] buildSecondaryPattern() {
        // Also zero in every even row, but here the sums are -2 and 2, so adding all eight pairs
        // in turn leaves a net shift of (-2, 2).
        return new byte[][]{
            {0, 0}, {2, 0}, {0, 0}, {-2, 2}, {0, 0}, {0, -2}, {0, 0}, {-2, 2}
        };
    }

    static byte[][] buildTertiaryPattern() {
        // No zero rows here; every value lies between -2 and 2, and the eight pairs sum to (-1,
        // 0).
        return new byte[][]{
            {0, -1}, {-1, 1}, {-1, 2}, {1, -1}, {1, -1}, {-1, -2}, {-1, 1}, {1, 1}
        };
    }

    byte[][] walkOffsets = GameTables.buildPrimaryPattern();
    byte[][] walkOffsetsDiagonal = GameTables.buildSecondaryPattern();
    byte[][] chargeOffsets = GameTables.buildTertiaryPattern();

    long[] levelRewards = {52L, 50L, 56L, 54L, 50L, 54L};

    static int[] buildSineTable() {
        // Sine over 256 steps per full turn, scaled so 256 stands for 1.0: index 32 is 45 degrees
        // and holds 181, about 256 × 0.7071, and a cosine can be read at (index + 64) & 255.
        int[] table = new int[256];
        table[0] = 0;
        table[1] = 6;
        table[2] = 12;
        table[3] = 18;
        table[4] = 25;
        table[5] = 31;
        table[6] = 37;
        table[7] = 43;
        table[8] = 49;
        table[9] = 56;
        table[10] = 62;
        table[11] = 68;
        table[12] = 74;
        table[13] = 80;
        table[14] = 86;
        table[15] = 92;
        table[16] = 97;
        table[17] = 103;
        table[18] = 109;
        table[19] = 115;
        table[20] = 120;
        table[21] = 126;
        table[22] = 131;
        table[23] = 136;
        table[24] = 142;
        table[25] = 147;
        table[26] = 152;
        table[27] = 157;
        table[28] = 162;
        table[29] = 167;
        table[30] = 171;
        table[31] = 176;
        table[32] = 181;
        table[33] = 185;
        table[34] = 189;
        table[35] = 193;
        table[36] = 197;
        table[37] = 201;
        table[38] = 205;
        table[39] = 209;
        table[40] = 212;
        table[41] = 216;
        table[42] = 219;
        table[43] = 222;
        table[44] = 225;
        table[45] = 228;
        table[46] = 231;
        table[47] = 234;
        table[48] = 236;
        table[49] = 238;
        table[50] = 241;
        table[51] = 243;
        table[52] = 244;
        table[53] = 246;
        table[54] = 248;
        table[55] = 249;
        table[56] = 251;
        table[57] = 252;
        table[58] = 253;
        table[59] = 254;
        table[60] = 254;
        table[61] = 255;
        table[62] = 255;
        table[63] = 255;
        // Index 64, a quarter turn, holds the only 256 and index 192 the only -256, so every entry
        // lies in -256 to 256 and a product with it shifted right by 8 stays within the other
        // factor's size.
        table[64] = 256;
        table[65] = 255;
        table[66] = 255;
        table[67] = 255;
        table[68] = 254;
        table[69] = 254;
        table[70] = 253;
        table[71] = 252;
        table[72] = 251;
        table[73] = 249;
        table[74] = 248;
        table[75] = 246;
        table[76] = 244;
        table[77] = 243;
        table[78] = 241;
        table[79] = 238;
        table[80] = 236;
        table[81] = 234;
        table[82] = 231;
        table[83] = 228;
        table[84] = 225;
        table[85] = 222;
        table[86] = 219;
        table[87] = 216;
        table[88] = 212;
        table[89] = 209;
        table[90] = 205;
        table[91] = 201;
        table[92] = 197;
        table[93] = 193;
        table[94] = 189;
        table[95] = 185;
        table[96] = 181;
        table[97] = 176;
        table[98] = 171;
        table[99] = 167;
        table[100] = 162;
        table[101] = 157;
        table[102] = 152;
        table[103] = 147;
        table[104] = 142;
        table[105] = 136;
        table[106] = 131;
        table[107] = 126;
        table[108] = 120;
        table[109] = 115;
        table[110] = 109;
        table[111] = 103;
        table[112] = 97;
        table[113] = 92;
        table[114] = 86;
        table[115] = 80;
        table[116] = 74;
        table[117] = 68;
        table[118] = 62;
        table[119] = 56;
        table[120] = 49;
        table[121] = 43;
        table[122] = 37;
        table[123] = 31;
        table[124] = 25;
        table[125] = 18;
        table[126] = 12;
        table[127] = 6;
        // From here each entry is the negation of the one 128 below, table[128 + i] == -table[i],
        // since sine changes sign over half a turn.
        table[128] = 0;
        table[129] = -6;
        table[130] = -12;
        table[131] = -18;
        table[132] = -25;
        table[133] = -31;
        table[134] = -37;
        table[135] = -43;
        table[136] = -49;
        table[137] = -56;
        table[138] = -62;
        table[139] = -68;
        table[140] = -74;
        table[141] = -80;
        table[142] = -86;
        table[143] = -92;
        table[144] = -97;
        table[145] = -103;
        table[146] = -109;
        table[147] = -115;
        table[148] = -120;
        table[149] = -126;
        table[150] = -131;
        table[151] = -136;
        table[152] = -142;
        table[153] = -147;
        table[154] = -152;
        table[155] = -157;
        table[156] = -162;
        table[157] = -167;
        table[158] = -171;
        table[159] = -176;
        table[160] = -181;
        table[161] = -185;
        table[162] = -189;
        table[163] = -193;
        table[164] = -197;
        table[165] = -201;
        table[166] = -205;
        table[167] = -209;
        table[168] = -212;
        table[169] = -216;
        table[170] = -219;
        table[171] = -222;
        table[172] = -225;
        table[173] = -228;
        table[174] = -231;
        table[175] = -234;
        table[176] = -236;
        table[177] = -238;
        table[178] = -241;
        table[179] = -243;
        table[180] = -244;
        table[181] = -246;
        table[182] = -248;
        table[183] = -249;
        table[184] = -251;
        table[185] = -252;
        table[186] = -253;
        table[187] = -254;
        table[188] = -254;
        table[189] = -255;
        table[190] = -255;
        table[191] = -255;
        table[192] = -256;
        table[193] = -255;
        table[194] = -255;
        table[195] = -255;
        table[196] = -254;
        table[197] = -254;
        table[198] = -253;
        table[199] = -252;
        table[200] = -251;
        table[201] = -249;
        table[202] = -248;
        table[203] = -246;
        table[204] = -244;
        table[205] = -243;
        table[206] = -241;
        table[207] = -238;
        table[208] = -236;
        table[209] = -234;
        table[210] = -231;
        table[211] = -228;
        table[212] = -225;
        table[213] = -222;
        table[214] = -219;
        table[215] = -216;
        table[216] = -212;
        table[217] = -209;
        table[218] = -205;
        table[219] = -201;
        table[220] = -197;
        table[221] = -193;
        table[222] = -189;
        table[223] = -185;
        table[224] = -181;
        table[225] = -176;
        table[226] = -171;
        table[227] = -167;
        table[228] = -162;
        table[229] = -157;
        table[230] = -152;
        table[231] = -147;
        table[232] = -142;
        table[233] = -136;
        table[234] = -131;
        table[235] = -126;
        table[236] = -120;
        table[237] = -115;
        table[238] = -109;
        table[239] = -103;
        table[240] = -97;
        table[241] = -92;
        table[242] = -86;
        table[243] = -80;
        table[244] = -74;
        table[245] = -68;
        table[246] = -62;
        table[247] = -56;
        table[248] = -49;
        table[249] = -43;
        table[250] = -37;
        table[251] = -31;
        table[252] = -25;
        table[253] = -18;
        table[254] = -12;
        table[255] = -6;
        return table;
    }

    static int[] buildTanTable() {
        // Tangent on the same 256-step turn and 1.0 = 256 scale: index 32 is 45 degrees and holds
        // 256, and values climb fast near the quarter turn, to 1024 (4.0) at index 54 and 10880 at
        // 63.
        int[] table = new int[256];
        table[0] = 0;
        table[1] = 6;
        table[2] = 12;
        table[3] = 18;
        table[4] = 25;
        table[5] = 31;
        table[6] = 37;
        table[7] = 43;
        table[8] = 49;
        table[9] = 57;
        table[10] = 64;
        table[11] = 70;
        table[12] = 77;
        table[13] = 84;
        table[14] = 91;
        table[15] = 98;
        table[16] = 105;
        table[17] = 112;
        table[18] = 120;
        table[19] = 129;
        table[20] = 136;
        table[21] = 145;
        table[22] = 153;
        table[23] = 161;
        table[24] = 171;
        table[25] = 180;
        table[26] = 189;
        table[27] = 199;
        table[28] = 210;
        table[29] = 221;
        table[30] = 231;
        table[31] = 243;
        table[32] = 256;
        table[33] = 269;
        table[34] = 282;
        table[35] = 295;
        table[36] = 311;
        table[37] = 327;
        table[38] = 345;
        table[39] = 363;
        table[40] = 382;
        table[41] = 406;
        table[42] = 427;
        table[43] = 451;
        table[44] = 480;
        table[45] = 507;
        table[46] = 542;
        table[47] = 581;
        table[48] = 622;
        table[49] = 662;
        table[50] = 717;
        table[51] = 777;
        table[52] = 844;
        table[53] = 926;
        table[54] = 1024;
        table[55] = 1138;
        table[56] = 1311;
        table[57] = 1500;
        table[58] = 1750;
        table[59] = 2097;
        table[60] = 2600;
        table[61] = 3626;
        table[62] = 5440;
        table[63] = 10880;
        // A quarter turn has no finite tangent, so index 64 holds 0 rather than a large value;
        // reading 63 then 64 drops from 10880 to 0, and index 192 behaves the same way.
        table[64] = 0;
        // Past the quarter turn the values mirror the first quarter negated, table[64 + i] ==
        // -table[64 - i], reaching -6 at index 127.
        table[65] = -10880;
        table[66] = -5440;
        table[67] = -3626;
        table[68] = -2600;
        table[69] = -2097;
        table[70] = -1750;
        table[71] = -1500;
        table[72] = -1311;
        table[73] = -1138;
        table[74] = -1024;
        table[75] = -926;
        table[76] = -844;
        table[77] = -777;
        table[78] = -717;
        table[79] = -662;
        table[80] = -622;
        table[81] = -581;
        table[82] = -542;
        table[83] = -507;
        table[84] = -480;
        table[85] = -451;
        table[86] = -427;
        table[87] = -406;
        table[88] = -382;
        table[89] = -363;
        table[90] = -345;
        table[91] = -327;
        table[92] = -311;
        table[93] = -295;
        table[94] = -282;
        table[95] = -269;
        table[96] = -256;
        table[97] = -243;
        table[98] = -231;
        table[99] = -221;
        table[100] = -210;
        table[101] = -199;
        table[102] = -189;
        table[103] = -180;
        table[104] = -171;
        table[105] = -161;
        table[106] = -153;
        table[107] = -145;
        table[108] = -136;
        table[109] = -129;
        table[110] = -120;
        table[111] = -112;
        table[112] = -105;
        table[113] = -98;
        table[114] = -91;
        table[115] = -84;
        table[116] = -77;
        table[117] = -70;
        table[118] = -64;
        table[119] = -57;
        table[120] = -49;
        table[121] = -43;
        table[122] = -37;
        table[123] = -31;
        table[124] = -25;
        table[125] = -18;
        table[126] = -12;
        table[127] = -6;
        // Tangent repeats every half turn, so indices 128 to 255 copy 0 to 127 exactly, table[128
        // + i] == table[i], including the 0 at 192.
        table[128] = 0;
        table[129] = 6;
        table[130] = 12;
        table[131] = 18;
        table[132] = 25;
        table[133] = 31;
        table[134] = 37;
        table[135] = 43;
        table[136] = 49;
        table[137] = 57;
        table[138] = 64;
        table[139] = 70;
        table[140] = 77;
        table[141] = 84;
        table[142] = 91;
        table[143] = 98;
        table[144] = 105;
        table[145] = 112;
        table[146] = 120;
        table[147] = 129;
        table[148] = 136;
        table[149] = 145;
        table[150] = 153;
        table[151] = 161;
        table[152] = 171;
        table[153] = 180;
        table[154] = 189;
        table[155] = 199;
        table[156] = 210;
        table[157] = 221;
        table[158] = 231;
        table[159] = 243;
        table[160] = 256;
        table[161] = 269;
        table[162] = 282;
        table[163] = 295;
        table[164] = 311;
        table[165] = 327;
        table[166] = 345;
        table[167] = 363;
        table[168] = 382;
        table[169] = 406;
        table[170] = 427;
        table[171] = 451;
        table[172] = 480;
        table[173] = 507;
        table[174] = 542;
        table[175] = 581;
        table[176] = 622;
        table[177] = 662;
        table[178] = 717;
        table[179] = 777;
        table[180] = 844;
        table[181] = 926;
        table[182] = 1024;
        table[183] = 1138;
        table[184] = 1311;
        table[185] = 1500;
        table[186] = 1750;
        table[187] = 2097;
        table[188] = 2600;
        table[189] = 3626;
        table[190] = 5440;
        table[191] = 10880;
        table[192] = 0;
        table[193] = -10880;
        table[194] = -5440;
        table[195] = -3626;
        table[196] = -2600;
        table[197] = -2097;
        table[198] = -1750;
        table[199] = -1500;
        table[200] = -1311;
        table[201] = -1138;
        table[202] = -1024;
        table[203] = -926;
        table[204] = -844;
        table[205] = -777;
        table[206] = -717;
        table[207] = -662;
        table[208] = -622;
        table[209] = -581;
        table[210] = -542;
        table[211] = -507;
        table[212] = -480;
        table[213] = -451;
        table[214] = -427;
        table[215] = -406;
        table[216] = -382;
        table[217] = -363;
        table[218] = -345;
        table[219] = -327;
        table[220] = -311;
        table[221] = -295;
        table[222] = -282;
        table[223] = -269;
        table[224] = -256;
        table[225] = -243;
        table[226] = -231;
        table[227] = -221;
        table[228] = -210;
        table[229] = -199;
        table[230] = -189;
        table[231] = -180;
        table[232] = -171;
        table[233] = -161;
        table[234] = -153;
        table[235] = -145;
        table[236] = -136;
        table[237] = -129;
        table[238] = -120;
        table[239] = -112;
        table[240] = -105;
        table[241] = -98;
        table[242] = -91;
        table[243] = -84;
        table[244] = -77;
        table[245] = -70;
        table[246] = -64;
        table[247] = -57;
        table[248] = -49;
        table[249] = -43;
        table[250] = -37;
        table[251] = -31;
        table[252] = -25;
        table[253] = -18;
        table[254] = -12;
        table[255] = -6;
        return table;
    }

    /**
     * Built once at interface initialization and shared by every implementer; both arrays are
     * indexed 0 to 255, so any angle outside that range, unless masked with & 255, throws on
     * lookup.
     */
    int[] sineTable = GameTables.buildSineTable();
    int[] tanTable = GameTables.buildTanTable();

    /** Speed (8.8 pixels a frame) at which charging and social-mode legs play at rate 1.0. */
    int chargeSpeed = 576;

    /** ms per frame of the Builder's 13 clips, one row per pair of clips. */
    int[][] builderFrameTimes = {
        {100, 100, 100, 100, 100, 100, 100, 100},
        {80, 80, 80, 80, 80, 80, 80, 80},
        {120, 120, 120, 120, 120, 120, 120, 120},
        {90, 90, 90, 90, 90, 90, 90, 90},
        {70, 70, 70, 70, 70, 70, 70, 70},
        {110, 110, 110, 110, 110, 110, 110, 110},
        {100, 100, 100, 100, 100, 100, 100, 100}
    };

    /**
     * The part reward of each level, [level - 1]: {part, variant, type text, variant text}; the
     * three entry tables one after the other.
     */
    static short[][] buildLevelHints() {
        // 29 rows, 13 + 4 + 12; level L reads row L - 1, so level 14 is the first secondary row,
        // {5, 0, 58, 85}, and level 18 the first tertiary row, {0, 1, 59, 89}.
        short[][] hints = new short[primaryEntries.length + secondaryEntries.length + tertiaryEntries.length][];
        // arraycopy copies row references, not row contents, so levelHints and the three entry
        // tables share the same short arrays and a write through either is seen by both.
        System.arraycopy(primaryEntries, 0, hints, 0, primaryEntries.length);
        System.arraycopy(secondaryEntries, 0, hints, primaryEntries.length, secondaryEntries.length);
        // The destination offsets are running totals, 13 then 17, so adding or removing a row in
        // any table shifts the level of every reward after it.
        System.arraycopy(tertiaryEntries, 0, hints, primaryEntries.length + secondaryEntries.length, tertiaryEntries.length);
        return hints;
    }

    short[][] levelHints = GameTables.buildLevelHints();

    String[] labelCodes = {
        "24171", "28182", "27282", "27804"
    };

    static boolean[] buildEnabledSlots() {
        // A new boolean array starts all false, so only slots 1 and 2 come out true and slots 0
        // and 3 stay false.
        boolean[] slots = new boolean[4];
        slots[1] = true;
        slots[2] = true;
        return slots;
    }

    /**
     * One array shared by all implementers; the field is final but its elements are not, so
     * setting a slot changes it for every reader.
     */
    boolean[] enabledSlots = GameTables.buildEnabledSlots();
}
