/*
 * Maps Windows LCID numbers to Java Locale objects. The static table holds locale names and LCIDs
 * in alternating slots. Each instance copies the table into a map keyed by LCID, and getLocale
 * looks a code up there and builds the Locale with toLocale. The same name can appear under more
 * than one LCID, as sr_CS and sr_BA do, because only the LCID is a key.
 */
package com.lorvotor.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LcidLocales {
	
	// Alternating locale names and their Windows LCIDs
	private static final Object[] lcidTable = {
		"ar_SA",(short)1025,
		"bg_BG",(short)1026,
		"ca_ES",(short)1027,
		"zh_TW",(short)1028,
		"cs_CZ",(short)1029,
		"da_DK",(short)1030,
		"de_DE",(short)1031,
		"el_GR",(short)1032,
		"es_ES",(short)3082,
		"fi_FI",(short)1035,
		"fr_FR",(short)1036,
		"he_IL",(short)1037,
		"hu_HU",(short)1038,
		"is_IS",(short)1039,
		"it_IT",(short)1040,
		"ja_JP",(short)1041,
		"ko_KR",(short)1042,
		"nl_NL",(short)1043,
		"no_NO",(short)1044,
		"pl",(short)1045,
		"pt_BR",(short)1046,
		"rm_CH",(short)1047,
		"ro_RO",(short)1048,
		"ru_RU",(short)1049,
		"hr_HR",(short)1050,
		"sk_SK",(short)1051,
		"sq_AL",(short)1052,
		"sv_SE",(short)1053,
		"th",(short)1054,
		"tr_TR",(short)1055,
		"ur_PK",(short)1056,
		"id_ID",(short)1057,
		"uk_UA",(short)1058,
		"be_BY",(short)1059,
		"sl_SI",(short)1060,
		"et_EE",(short)1061,
		"lv_LV",(short)1062,
		"lt_LT",(short)1063,
		"fa_IR",(short)1065,
		"vi_VN",(short)1066,
		"hy_AM",(short)1067,
		"eu_ES",(short)1069,
		"mk_MK",(short)1071,
		"tn",(short)1074,
		"xh",(short)1076,
		"zu",(short)1077,
		"af_ZA",(short)1078,
		"ka_GE",(short)1079,
		"fo_FO",(short)1080,
		"hi_IN",(short)1081,
		"mt",(short)1082,
		"se",(short)1083,
		"gd",(short)1084,
		"ms_MY",(short)1086,
		"kk_KZ",(short)1087,
		"ky_KZ",(short)1088,
		"sw_KE",(short)1089,
		"tt_RU",(short)1092,
		"bn",(short)1093,
		"pa_IN",(short)1094,
		"gu_IN",(short)1095,
		"ta_IN",(short)1097,
		"te_IN",(short)1098,
		"kn_IN",(short)1099,
		"ml",(short)1100,
		"mr_IN",(short)1102,
		"sa_IN",(short)1103,
		"mn_MN",(short)1104,
		"cy",(short)1106,
		"gl_ES",(short)1110,
		"div_MV",(short)1125,
		"quz_BO",(short)1131,
		"mi_NZ",(short)1153,
		"ar_IQ",(short)2049,
		"zh_CN",(short)2052,
		"de_CH",(short)2055,
		"en_GB",(short)2057,
		"en_US",(short)1033,
		"es_MX",(short)2058,
		"fr_BE",(short)2060,
		"it_CH",(short)2064,
		"nl_BE",(short)2067,
		"no_NO_NY",(short)2068,
		"pt_PT",(short)2070,
		"ro_MD",(short)2072,
		"ru_MD",(short)2073,
		"sr_CS",(short)2074,
		"sv_FI",(short)2077,
		"az_AZ",(short)2092,
		"se_SE",(short)2107,
		"ga_IE",(short)2108,
		"ms_BN",(short)2110,
		"uz_UZ",(short)2115,
		"qu_EC",(short)2155,
		"ar_EG",(short)3073,
		"zh_HK",(short)3076,
		"de_AT",(short)3079,
		"en_AU",(short)3081,
		"fr_CA",(short)3084,
		"sr_CS",(short)3098,
		"se_FI",(short)3131,
		"qu_PE",(short)3179,
		"ar_LY",(short)4097,
		"zh_SG",(short)4100,
		"de_LU",(short)4103,
		"en_CA",(short)4105,
		"es_GT",(short)4106,
		"fr_CH",(short)4108,
		"hr_BA",(short)4122,
		"ar_DZ",(short)5121,
		"zh_MO",(short)5124,
		"de_LI",(short)5127,
		"en_NZ",(short)5129,
		"es_CR",(short)5130,
		"fr_LU",(short)5132,
		"bs_BA",(short)5146,
		"ar_MA",(short)6145,
		"en_IE",(short)6153,
		"es_PA",(short)6154,
		"fr_MC",(short)6156,
		"sr_BA",(short)6170,
		"ar_TN",(short)7169,
		"en_ZA",(short)7177,
		"es_DO",(short)7178,
		"sr_BA",(short)7194,
		"ar_OM",(short)8193,
		"en_JM",(short)8201,
		"es_VE",(short)8202,
		"ar_YE",(short)9217,
		"es_CO",(short)9226,
		"ar_SY",(short)10241,
		"en_BZ",(short)10249,
		"es_PE",(short)10250,
		"ar_JO",(short)11265,
		"en_TT",(short)11273,
		"es_AR",(short)11274,
		"ar_LB",(short)12289,
		"en_ZW",(short)12297,
		"es_EC",(short)12298,
		"ar_KW",(short)13313,
		"en_PH",(short)13321,
		"es_CL",(short)13322,
		"ar_AE",(short)14337,
		"es_UY",(short)14346,
		"ar_BH",(short)15361,
		"es_PY",(short)15370,
		"ar_QA",(short)16385,
		"es_BO",(short)16394,
		"es_SV",(short)17418,
		"es_HN",(short)18442,
		"es_NI",(short)19466,
		"es_PR",(short)20490
	};

	/**
	 * Filled once in the constructor and only read afterwards, by getLocale.
	 */
	private final Map<Short,String> localeByLcid;
	
	public LcidLocales() {
		localeByLcid = new HashMap<Short, String>();
		// Reads the table two slots at a time, a String name followed by a Short code; an odd
		// length or a swapped pair would throw from the array access or the casts.
		int i = 0;
		while (i<lcidTable.length) {
			String locale = (String) lcidTable[i++];
			short lcid = (Short) lcidTable[i++];
			localeByLcid.put(lcid, locale);
		}
	}
	
	/**
	 * Splits on '_' into language, country and variant: "pt_BR" gives Locale("pt", "BR") and
	 * "no_NO_NY" gives Locale("no", "NO", "NY"). More than three parts give null, and an empty
	 * string gives a Locale with an empty language.
	 */
	public static Locale toLocale(String s) {
		String[] t = s.split("_");
		Locale result = null;
		switch (t.length) {
		case 1:
			result = new Locale(t[0]);
			break;
		case 2:
			result = new Locale(t[0], t[1]);
			break;
		case 3:
			result = new Locale(t[0], t[1], t[2]);
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * An LCID missing from the table, such as 1034, throws UtilsException with the code printed as
	 * an int instead of returning null.
	 */
	public final Locale getLocale(short lcid) throws UtilsException {
		String localeString = localeByLcid.get(lcid);
		if (localeString == null) {
			throw new UtilsException("Unknown LCID " + ((int)lcid));
		}
		return toLocale(localeString);
	}

}
