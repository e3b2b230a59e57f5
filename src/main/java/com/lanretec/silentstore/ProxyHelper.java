/*
 * Turns parsed JSON trees from the store's proxy responses into holder objects: menus, item
 * details, offers, inventories, delivery results, subscriber values and the store configuration.
 * Almost every value is read through the small typed getters near the top. When a field is absent
 * they return a default ("" for strings, -1 for numbers, false for booleans), so most leaf values
 * come back as defaults rather than nulls. The nested holder classes parse their own sub-objects
 * in their constructors and build their children through each other; for example, item details
 * build offers, offers build price infos, and price infos build price plan ids. Apart from the
 * static key names and PROXYConfig.hostNb, the only state kept between calls is the menu list that
 * an ExtractMenus instance narrows with each extraction.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The static helpers here are package-private and hold no state. The nested public classes are
 * data holders whose fields are package-private, so they are filled and read only from this
 * package.
 */
public class ProxyHelper {
	// *********************************************************************************************
	static PROXYAttribute findPROXYAttribute(PROXYAttribute[] attributes,
			String query) {
		// Linear search that returns the first attribute whose name equals query exactly, case
		// included. A null array or no match gives null. getAttribute, getParentalControl and
		// getESRB all go through this search, so when an attribute name repeats, only its first
		// entry is ever seen through them.
		PROXYAttribute res = null;
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i].name.equals(query)) {
					res = attributes[i];
					break;
				}
			}
		}
		return res;
	}

	static String getProxyString(JSONParser.JSONObject obj, String fieldName) {
		// A missing field reads as "" rather than null. That is why later checks, such as the icon
		// fallback in getProxyMenus, test length() == 0 as well as null. If the field exists with
		// a non-string type, the cast throws ClassCastException.
		String res = "";
		JSONParser.JSONString value = (JSONParser.JSONString) obj
				.fieldValue(fieldName);
		if (value != null) {
			res = value.getStr();
		}
		return res;
	}

	static String getProxyStringOrNull(JSONParser.JSONObject obj,
			String fieldName) {
		// Unlike getProxyString, a missing field stays visible as null.
		// PROXY_NewestVersionAvailable uses this so that a missing value can be told apart from an
		// empty one.
		JSONParser.JSONString value = (JSONParser.JSONString) obj
				.fieldValue(fieldName);
		return value != null ? value.getStr() : null;
	}

	static float getProxyFloat(JSONParser.JSONObject obj, String fieldName) {
		// -1 marks a missing field for all three numeric getters, so a real value of -1 cannot be
		// told apart from an absent one.
		float res = -1;
		JSONParser.JSONNumber value = (JSONParser.JSONNumber) obj
				.fieldValue(fieldName);
		if (value != null) {
			res = value.getFloat();
		}
		return res;
	}

	static int getProxyInt(JSONParser.JSONObject obj, String fieldName) {
		// Callers that narrow this result keep the -1 for a missing field; for example, the byte
		// casts in PROXY_ProductInventoryInfo turn it into (byte) -1.
		int res = -1;
		JSONParser.JSONNumber value = (JSONParser.JSONNumber) obj
				.fieldValue(fieldName);
		if (value != null) {
			res = value.getInt();
		}
		return res;
	}

	static long getProxyLong(JSONParser.JSONObject obj, String fieldName) {
		// Used for timestamps and sizes such as purchaseTime, publishDate and fileSize; a missing
		// field gives -1L.
		long res = -1;
		JSONParser.JSONNumber value = (JSONParser.JSONNumber) obj
				.fieldValue(fieldName);
		if (value != null) {
			res = value.getLong();
		}
		return res;
	}

	static boolean getProxyBoolean(JSONParser.JSONObject obj, String fieldName) {
		// A missing flag reads as false, so callers cannot tell an absent flag from an explicit
		// false.
		boolean res = false;
		JSONParser.JSONBool value = (JSONParser.JSONBool) obj
				.fieldValue(fieldName);
		if (value != null) {
			res = value.getBool();
		}
		return res;
	}

	// *********************************************************************************************
	static PROXYAttribute[] getProxyAttributes(JSONParser.JSONObject json) {
		// Reads the "attributes" array into name/value/type triples. Returns null rather than an
		// empty array both when the field is missing and when it holds zero items, so callers must
		// handle null; findPROXYAttribute and getAttribute already do. Each item must be a JSON
		// object. A missing type becomes -1, and a missing name or value becomes "".
		PROXYAttribute[] res = null;
		JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
				.fieldValue("attributes");
		if (jsonItems != null) {
			int count = jsonItems.itemCount();
			if (count > 0) {
				res = new PROXYAttribute[count];
				for (int i = 0; i < count; i++) {
					JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
							.item(i);
					res[i] = new PROXYAttribute();
					res[i].name = getProxyString(attrObj, "name");
					res[i].value = getProxyString(attrObj, "value");
					res[i].type = getProxyInt(attrObj, "type");
				}
			}
		}
		return res;
	}

	// *********************************************************************************************
	private static PROXYMenuExtInfo getProxyExtInfo(JSONParser.JSONObject json) {
		// Returns null when "menuExtInfo" is absent; otherwise copies its cp-prefixed fields into
		// a PROXYMenuExtInfo. getProxyMenus later uses companyName as the last fallback for a
		// menu's company.
		PROXYMenuExtInfo res = null;
		JSONParser.JSONObject fields = (JSONParser.JSONObject) json
				.fieldValue("menuExtInfo");
		if (fields != null) {
			res = new PROXYMenuExtInfo();
			res.companyName = getProxyString(fields, "cpCompanyName");
			res.companyDescription = getProxyString(fields,
					"cpCompanyDescription");
			res.externalId = getProxyString(fields, "cpExternalId");
			res.isPromoted = getProxyBoolean(fields, "cpPromoted");
			res.mediaType = getProxyString(fields, "mediaType");
		}
		return res;
	}

	// *********************************************************************************************
	private static PROXYRankingInfo getProxyRankingInfo(
			JSONParser.JSONObject json, String fieldName) {
		// The key is a parameter because menus keep their ranking under "rankingInfo" while item
		// details use "itemRanking". Returns null when that key is absent; otherwise missing
		// sub-fields become -1 or false.
		PROXYRankingInfo res = null;
		JSONParser.JSONObject fields = (JSONParser.JSONObject) json
				.fieldValue(fieldName);
		if (fields != null) {
			res = new PROXYRankingInfo();
			res.averageItemRanking = getProxyFloat(fields, "averageItemRanking");
			res.eligableToRank = getProxyBoolean(fields, "eligableToRank");
			res.numberOfRankers = getProxyInt(fields, "numberOfRankers");
		}
		return res;
	}

	// *********************************************************************************************
	static PROXYMenu getProxyCurrentNode(JSONParser.JSONObject json) {
		// Builds one PROXYMenu from the "currentNode" object, or returns null when there is none.
		// Unlike getProxyMenus, it reads entityType from the node itself. It does not fill
		// company, albumId, trackId or the icon fallbacks.
		PROXYMenu res = null;
		JSONParser.JSONObject currentNode = (JSONParser.JSONObject) json
				.fieldValue("currentNode");

		if (currentNode != null) {
			res = new PROXYMenu();
			res.name = getProxyString(currentNode, "name");
			res.attributes = getProxyAttributes(currentNode);
			// entityType is read without a null check, so the node must carry a numeric
			// entityType. catalogObjectId must also be present as an object, because
			// getProxyString is called on it directly.
			res.type = ((JSONParser.JSONNumber) currentNode
					.fieldValue("entityType")).getInt();
			res.catalogObjectId = getProxyString(
					(JSONParser.JSONObject) currentNode
							.fieldValue("catalogObjectId"), "value");
			res.description = getProxyString(currentNode, "description");
			res.hasSpecialOffer = getProxyBoolean(currentNode,
					"hasSpecialOffer");
			res.url = getProxyString(currentNode, "url");

			res.webLogo = getProxyString(currentNode, "webLogo");
			res.wapLogo = getProxyString(currentNode, "wapLogo");
			res.wapIcon = getProxyString(currentNode, "wapIcon");

			res.extInfo = getProxyExtInfo(currentNode);
			res.rankingInfo = getProxyRankingInfo(currentNode, "rankingInfo");

			res.suggestedPrice = getProxyFloat(currentNode, "suggestedPrice");
			res.additionalPrice = getProxyFloat(currentNode, "additionalPrice");
			res.suggestedPriceCurrencyCode = getProxyString(currentNode,
					"suggestedPriceCurrencyCode");
		}
		return res;
	}

	// *********************************************************************************************
	static Vector getGroupedSearchResults(JSONParser.JSONObject json) {
		// Walks searchResults.searchMenu and makes one PROXY_GroupedSearchResult per store group.
		// Returns null when either level is missing, but an empty Vector when the array is present
		// with no items. total is copied from "menuSize" rather than counted, so it need not equal
		// items.size(). items also passes through the parental filter in getProxyMenus.
		Vector res = null;
		JSONParser.JSONObject sr = (JSONParser.JSONObject) json
				.fieldValue("searchResults");
		if (sr != null) {
			JSONParser.JSONArray stores = (JSONParser.JSONArray) sr
					.fieldValue("searchMenu");
			if (stores != null) {
				int count = stores.itemCount();
				res = new Vector();
				for (int i = 0; i < count; i++) {
					JSONParser.JSONObject store = (JSONParser.JSONObject) stores
							.item(i);
					PROXY_GroupedSearchResult pgr = new PROXY_GroupedSearchResult();
					pgr.mediaType = getProxyString(store, "mediaType");
					pgr.total = getProxyInt(store, "menuSize");
					// Each group must carry a "menu" array, because getProxyMenus reads its count
					// without a null check. An empty array leaves items null.
					pgr.items = getProxyMenus(store);
					res.addElement(pgr);
				}
			}
		}

		return res;
	}

	// *********************************************************************************************
	static Vector getProxyMenus(JSONParser.JSONObject json) {
		// Converts the "menu" array into a Vector of PROXYMenu, then fills derived fields from the
		// attributes: icon fallbacks, company, album id and track id. Returns null when the array
		// is empty, but a non-empty array whose menus are all filtered out gives an empty Vector.
		// The "menu" field must exist, since itemCount() is called on it directly.
		Vector res = null;
		JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
				.fieldValue("menu");
		int count = jsonItems.itemCount();
		if (count > 0) {
			res = new Vector();
			for (int i = 0; i < count; i++) {
				JSONParser.JSONObject menuObj = (JSONParser.JSONObject) jsonItems
						.item(i);
				PROXYMenu menu = new PROXYMenu();

				menu.name = getProxyString(menuObj, "name");
				menu.attributes = getProxyAttributes(menuObj);
				// Here both type and catalogObjectId come from the nested catalogObjectId object
				// (its entityType and value), whereas getProxyCurrentNode takes entityType from
				// the node. The nested object must be present, or the getters are handed null and
				// their fieldValue call fails.
				menu.type = getProxyInt(
						((JSONParser.JSONObject) menuObj
								.fieldValue("catalogObjectId")), "entityType");
				menu.catalogObjectId = getProxyString(
						((JSONParser.JSONObject) menuObj
								.fieldValue("catalogObjectId")), "value");
				menu.description = getProxyString(menuObj, "description");
				menu.hasSpecialOffer = getProxyBoolean(menuObj,
						"hasSpecialOffer");
				menu.url = getProxyString(menuObj, "url");

				menu.webLogo = getProxyString(menuObj, "webLogo");
				menu.wapLogo = getProxyString(menuObj, "wapLogo");
				menu.wapIcon = getProxyString(menuObj, "wapIcon");

				menu.extInfo = getProxyExtInfo(menuObj);
				menu.rankingInfo = getProxyRankingInfo(menuObj, "rankingInfo");

				menu.suggestedPrice = getProxyFloat(menuObj, "suggestedPrice");
				menu.additionalPrice = getProxyFloat(menuObj,
						"additionalPrice");
				menu.suggestedPriceCurrencyCode = getProxyString(menuObj,
						"suggestedPriceCurrencyCode");

				// Picks one image URL: ICON_URL first, and "Track Art URL" when ICON_URL is absent
				// or empty. It then copies that URL only into whichever of wapIcon, webLogo and
				// wapLogo are empty. Example: with wapIcon "", webLogo "a.png", wapLogo "" and
				// ICON_URL "b.png", the result is wapIcon "b.png", webLogo "a.png", wapLogo
				// "b.png".
				String icon_url = getAttribute(menu.attributes, "ICON_URL");
				if ((icon_url == null) || (icon_url.length() == 0))
					icon_url = getAttribute(menu.attributes, "Track Art URL");
				if (icon_url != null && icon_url.length() > 0) {
					if ((menu.wapIcon == null) || (menu.wapIcon.length() == 0))
						menu.wapIcon = icon_url;

					if ((menu.webLogo == null) || (menu.webLogo.length() == 0))
						menu.webLogo = icon_url;

					if ((menu.wapLogo == null) || (menu.wapLogo.length() == 0))
						menu.wapLogo = icon_url;
				}

				// Company falls back through "Artist name", "Artist", "Artist Name" and then
				// extInfo.companyName. getAttribute returns null only when the attribute is
				// missing, so an attribute that exists with an empty value ends the chain with "".
				// companyName itself is "" rather than null when its cp field is absent.
				menu.company = getAttribute(menu.attributes, "Artist name");
				if (menu.company == null)
					menu
							.company = getAttribute(menu.attributes, "Artist");
				if (menu.company == null)
					menu.company = getAttribute(menu.attributes, "Artist Name");
				if (menu.company == null && menu.extInfo != null)
					menu.company = menu.extInfo.companyName;

				menu.albumId = getAttribute(menu.attributes, "Album ID");
				menu.trackId = getAttribute(menu.attributes, "Track ID");

				// A menu is dropped only when all three conditions hold: its catalogObjectId is
				// non-null, it equals the MUSIC_STORE_ID setting (default "ftm_us"), and the
				// parental setting equals 1. Example: with the parental setting at 0, every menu
				// is kept. With the setting at 1 and the default store id, a menu whose id is
				// "ftm_us" is skipped.
				if (menu.catalogObjectId==null || !menu.catalogObjectId.equals(StoreSettings.get("MUSIC_STORE_ID", "ftm_us")) || StoreSettings.get(StoreApp.SETTINGS_PARENTAL, 0)!=1) // không hiển thị những support file của nhạc nếu thiết lập cha/mẹ
				res.addElement(menu);
			}
		}
		return res;
	}

	static String getAttribute(PROXYAttribute[] attrArr, String attrName) {
		// Returns the value of the first attribute named attrName, or null when the array is null
		// or has no such attribute. An attribute that is present with no value yields "" instead
		// of null.
		PROXYAttribute attr = ProxyHelper.findPROXYAttribute(attrArr, attrName);

		return attr == null ? null : attr.value;
	}

	static boolean getParentalControl(PROXYAttribute[] attrArr) {
		// True only when the first "Parental Control" attribute has exactly the value "true";
		// "TRUE", "yes" or a missing attribute all give false.
		PROXYAttribute pc = ProxyHelper.findPROXYAttribute(attrArr,
				"Parental Control");
		return pc != null && pc.value.equals("true");
	}

	static int getESRB(PROXYAttribute[] attrArr) {
		// Maps the first "ESRB Rating" attribute to a small ordinal. Missing gives -1, "EC" gives
		// 0, then E=1, E10+=2, T=3, M=4, AO=5, RP=6. Any other string also keeps the initial 0, so
		// an unrecognised rating compares equal to "EC". Example: "T" passes the not-EC test,
		// fails E and E10+, and matches the third comparison, returning 3.
		int i = 0;
		PROXYAttribute esrb = ProxyHelper.findPROXYAttribute(attrArr,
				"ESRB Rating");

		if (esrb == null) {
			i = -1;
		}

		else if (!esrb.value.equals("EC")) {
			if (esrb.value.equals("E"))
				i = 1;
			else if (esrb.value.equals("E10+"))
				i = 2;
			else if (esrb.value.equals("T"))
				i = 3;
			else if (esrb.value.equals("M"))
				i = 4;
			else if (esrb.value.equals("AO"))
				i = 5;
			else if (esrb.value.equals("RP"))
				i = 6;
		}
		return i;
	}

	// *********************************************************************************************

	static PROXYConfig parseConfig(JSONParser.JSONObject json) {
		// Builds a PROXYConfig from configuration.Mall, configuration.Stores and the optional
		// configuration.MusicHub. configuration, Mall and Stores are required, because each is
		// dereferenced without a null check. Mall string fields that are absent from the JSON
		// become "".
		PROXYConfig storeConfigValues = new PROXYConfig();

		JSONParser.JSONObject configuration = (JSONParser.JSONObject) json
				.fieldValue("configuration");
		JSONParser.JSONObject mallJson = (JSONParser.JSONObject) configuration
				.fieldValue("Mall");
		JSONParser.JSONObject musicJson = (JSONParser.JSONObject) configuration
				.fieldValue("MusicHub");
		storeConfigValues.portalRootId = getProxyString(mallJson,
				"portalRootId");
		storeConfigValues.bannerPortalRootId = getProxyString(mallJson,
				"bannerPortalRootId");
		storeConfigValues.bannerCategoryId = getProxyString(mallJson,
				"bannerCategoryId");
		storeConfigValues.specialOfferPkgId = getProxyString(mallJson,
				"specialOfferPkgId");
		storeConfigValues.mostPopularPkgId = getProxyString(mallJson,
				"mostPopularPkgId");
		storeConfigValues.newReleasesPkgId = getProxyString(mallJson,
				"newReleasesPkgId");
		storeConfigValues.Money_Threshold = getProxyString(mallJson,
				"Money_Threshold");
		storeConfigValues.FlexpayLink = getProxyString(mallJson, "FlexpayLink");
		storeConfigValues.PrepaidLink = getProxyString(mallJson, "PrepaidLink");
		int i;
		// Reads hostNb numbered keys starting at 1. With hostNb = 3, that means
		// MMSPDNRoutingHost1, 2 and 3 go into indices 0, 1 and 2. The array was sized from hostNb
		// when the PROXYConfig was constructed, so the loop and the array agree only if hostNb has
		// not changed since then.
		for (i = 0; i < PROXYConfig.hostNb; i++) {
			storeConfigValues.MMSPDNRoutingHost[i] = getProxyString(mallJson,
					"MMSPDNRoutingHost" + (i + 1));
		}
		// The value arrives as a string and is parsed to an int. A missing field reads as "", so
		// an absent or non-numeric entry makes Integer.parseInt throw NumberFormatException and
		// aborts the whole config parse.
		String strMaxSearchResultString = getProxyString(mallJson,
				"maximumSerarchResults");
		storeConfigValues.maximumSearchResults = Integer
				.parseInt(strMaxSearchResultString);
		// imageHeaders is always a fresh table, left empty when the field is missing or "". The
		// string is split on '|' into entries, and each entry is split on ':' into a name and a
		// value, both trimmed. For example, "Accept: image/png|X-A: 1" gives Accept -> image/png
		// and X-A -> 1. Each entry needs a ':' so that index 1 exists, and a later duplicate name
		// replaces the earlier one in the Hashtable.
		storeConfigValues.imageHeaders = new Hashtable();
		String headers = getProxyString(mallJson, "imageHeaders");
		if (headers != null && headers.length() > 0) {
			String[] headersList = CommonUtils.split(headers, '|');
			for (i = 0; i < headersList.length; i++) {
				String[] header = CommonUtils.split(headersList[i], ':');
				storeConfigValues.imageHeaders
						.put(header[0].trim(), header[1].trim());
			}
		}
		storeConfigValues.Time_Threshold = getProxyString(mallJson,
				"Time_Threshold");
		storeConfigValues.dictionarySearchFile = getProxyString(mallJson,
				"dictionarySearchFile");
		storeConfigValues.optInText = getProxyString(mallJson, "optInText");
		JSONParser.JSONArray stores = (JSONParser.JSONArray) configuration
				.fieldValue("Stores");
		// An empty Stores array leaves stores null rather than a zero-length array.
		int count = stores.itemCount();
		if (count > 0) {
			storeConfigValues.stores = new PROXYConfigStore[count];
			for (i = 0; i < count; i++) {
				JSONParser.JSONObject storeObj = (JSONParser.JSONObject) stores
						.item(i);
				storeConfigValues.stores[i] = new PROXYConfigStore();
				storeConfigValues.stores[i].catalogObjectId = getProxyString(
						storeObj, "catalogObjectId");
				storeConfigValues.stores[i].Name = getProxyString(storeObj,
						"Name");
				storeConfigValues.stores[i].imageUrl = getProxyString(storeObj,
						"imageUrl");
				storeConfigValues.stores[i].contentType = getProxyString(
						storeObj, "contentType");
				storeConfigValues.stores[i].mediaType = getProxyString(storeObj,
						"mediaType");
				storeConfigValues.stores[i].mediaFormat = getProxyString(
						storeObj, "mediaFormat");
				storeConfigValues.stores[i].externalURL = getProxyString(
						storeObj, "externalURL");
				storeConfigValues.stores[i].specialOffer = getProxyString(
						storeObj, "specialOffer");
				storeConfigValues.stores[i].mostPopular = getProxyString(
						storeObj, "mostPopular");
				storeConfigValues.stores[i].newReleases = getProxyString(
						storeObj, "newReleases");

				// type is derived from mediaType through StoreApp.getItemType and then
				// getCategoryOfItem. It therefore depends on mediaType being read earlier in this
				// same loop pass.
				storeConfigValues.stores[i].type = StoreApp
						.getCategoryOfItem(StoreApp
								.getItemType(storeConfigValues.stores[i].mediaType));
			}
		}

		// Now parse the Music Configuration
		if (musicJson != null) {
			// These music settings are filled only when MusicHub exists; otherwise
			// musicWelcomeTextUrl, musicWelcomeTitle and musicThirdParties stay null.
			storeConfigValues.musicWelcomeTextUrl = getProxyString(musicJson,
					"welcometext");
			storeConfigValues.musicWelcomeTitle = getProxyString(musicJson,
					"welcomeTitle");
			JSONParser.JSONArray thirdParties = (JSONParser.JSONArray) musicJson
					.fieldValue("thirdPartyApps");
			if (thirdParties != null) {
				int tpCount = thirdParties.itemCount();
				// Unlike stores, a present but empty thirdPartyApps array gives a zero-length
				// array, not null. A third party without "versions" keeps versions null.
				// incentiveUrl is read from "incentivePageText" and incentiveTitle from
				// "incentivePageTitle".
				storeConfigValues.musicThirdParties = new PROXYConfigThirdParty[tpCount];
				for (i = 0; i < tpCount; i++) {
					JSONParser.JSONObject tpObj = (JSONParser.JSONObject) thirdParties
							.item(i);
					storeConfigValues.musicThirdParties[i] = new PROXYConfigThirdParty();
					storeConfigValues.musicThirdParties[i].name = getProxyString(
							tpObj, "Name");
					storeConfigValues.musicThirdParties[i].imageUrl = getProxyString(
							tpObj, "imageUrl");
					storeConfigValues.musicThirdParties[i].incentiveUrl = getProxyString(
							tpObj, "incentivePageText");
					storeConfigValues.musicThirdParties[i].incentiveTitle = getProxyString(
							tpObj, "incentivePageTitle");

					JSONParser.JSONArray versions = (JSONParser.JSONArray) tpObj
							.fieldValue("versions");
					if (versions != null) {
						int vCount = versions.itemCount();
						storeConfigValues.musicThirdParties[i].versions = new PROXYConfigThirdPartyVersion[vCount];
						for (int j = 0; j < vCount; j++) {
							JSONParser.JSONObject vObj = (JSONParser.JSONObject) versions
									.item(j);
							storeConfigValues.musicThirdParties[i].versions[j] = new PROXYConfigThirdPartyVersion();
							storeConfigValues.musicThirdParties[i].versions[j].apkName = getProxyString(
									vObj, "apkName");
							storeConfigValues.musicThirdParties[i].versions[j].apkType = getProxyString(
									vObj, "apkType");
							storeConfigValues.musicThirdParties[i].versions[j].externalURL = getProxyString(
									vObj, "externalURL");
							storeConfigValues.musicThirdParties[i].versions[j].latestVersionId = getProxyString(
									vObj, "latestVersionId");
						}
					}
				}
			}
		}

		return storeConfigValues;
	}

	// *********************************************************************************************
	static String getSubscriberAttributeParamString(JSONParser.JSONObject json,
			String name) {
		// Returns the value of the first subscriber attribute named name under
		// sessionInfo.subscriber.attributes. Returns null when the input, the name, either JSON
		// level or the attribute is missing. The search is the same as getAttribute's, written out
		// inline.
		if (json == null || name == null)
			return null;

		JSONParser.JSONObject sessionInfo = (JSONParser.JSONObject) json
				.fieldValue("sessionInfo");
		if (sessionInfo != null) {
			JSONParser.JSONObject subscriber = (JSONParser.JSONObject) sessionInfo
					.fieldValue("subscriber");
			if (subscriber != null) {
				PROXYAttribute[] attrs = getProxyAttributes(subscriber);
				for (int i = 0; (attrs != null) && (i < attrs.length); ++i)
					if (attrs[i].name.equals(name))
						return attrs[i].value;
			}
		}

		return null;
	}

	static String getSubscriberParamString(JSONParser.JSONObject json,
			String name) {
		// Reads a plain field of the subscriber object rather than an attribute. Once the
		// subscriber exists, a missing field returns "" from getProxyString. A missing sessionInfo
		// or subscriber returns null.
		if (json == null || name == null)
			return null;

		JSONParser.JSONObject sessionInfo = (JSONParser.JSONObject) json
				.fieldValue("sessionInfo");
		if (sessionInfo != null) {
			JSONParser.JSONObject subscriber = (JSONParser.JSONObject) sessionInfo
					.fieldValue("subscriber");
			if (subscriber != null)
				return getProxyString(subscriber, name);
		}

		return null;
	}

	static boolean getSubscriberAttributeParamBool(JSONParser.JSONObject json,
			String name) {
		// True only when the first matching attribute is exactly "true"; a missing attribute
		// counts as false.
		String val = getSubscriberAttributeParamString(json, name);
		return val != null && val.equals("true");
	}

	static Vector getSubscriberAttributeParamVector(JSONParser.JSONObject json,
			String name) {
		// Collects every value of the attributes named name, in array order, so repeated
		// attributes are all kept, unlike the single-value lookup. Returns an empty Vector when
		// the subscriber has no such attribute or no attributes at all. Returns null only when
		// json, name, sessionInfo or subscriber is missing.
		if (json == null || name == null)
			return null;

		JSONParser.JSONObject sessionInfo = (JSONParser.JSONObject) json
				.fieldValue("sessionInfo");
		if (sessionInfo != null) {
			JSONParser.JSONObject subscriber = (JSONParser.JSONObject) sessionInfo
					.fieldValue("subscriber");
			if (subscriber != null) {
				PROXYAttribute[] attrs = getProxyAttributes(subscriber);
				Vector vector = new Vector();
				for (int i = 0; (attrs != null) && (i < attrs.length); ++i)
					if (attrs[i].name.equals(name))
						vector.addElement(attrs[i].value);
				return vector;
			}
		}

		return null;
	}

	// *********************************************************************************************
	public static class ExtractMenus {
		/**
		 * The list of PROXYMenu being narrowed. Each Extract call replaces it with a new Vector
		 * holding the menus that did not match, so the Vector passed to the constructor is only
		 * read, never changed.
		 */
		Vector menus;

		public ExtractMenus(Vector menus) {
			this.menus = menus;
		}

		public PROXYMenu ExtractByName(String name) {
			// Removes every menu whose name equals name and returns the last one removed, since
			// res is overwritten on each match. Example: with names [A, B, A], extracting A
			// returns the second A and leaves [B]. A null list becomes an empty Vector and the
			// call returns null. Each menu needs a non-null name.
			PROXYMenu res = null;
			Vector newMenus = new Vector();
			int size = menus == null ? 0 : menus.size();
			for (int i = 0; i < size; i++) {
				PROXYMenu menu = (PROXYMenu) menus.elementAt(i);
				if (!menu.name.equals(name)) {
					newMenus.addElement(menu);
				} else {
					res = menu;
				}
			}
			menus = newMenus;
			return res;
		}

		public PROXYMenu ExtractById(String id) {
			// Same removal as ExtractByName, but matching on catalogObjectId. With several
			// matches, all are removed and the last is returned. Every menu must have a non-null
			// catalogObjectId.
			PROXYMenu res = null;
			Vector newMenus = new Vector();
			if (menus != null) {
				int size = menus.size();
				for (int i = 0; i < size; i++) {
					PROXYMenu menu = (PROXYMenu) menus.elementAt(i);
					if (!menu.catalogObjectId.equals(id)) {
						newMenus.addElement(menu);
					} else {
						res = menu;
					}
				}
			}
			menus = newMenus;
			return res;
		}
	};

	// *********************************************************************************************
	// * Proxy classes *
	// *********************************************************************************************

	public static class PROXY_ItemDetails {
		/**
		 * "item" is the key for single items. "package" is the key for bundles, whose common data
		 * sits in the package's "currentNode".
		 */
		static String itemNodeName = "item";
		static String bundleNodeName = "package";
		static String currentNode = "currentNode";
		String name;
		PROXYAttribute attributes[];
		String description;
		PROXY_CurrentVersion currentVersion;
		PROXY_Id catalogObjectId;
		int entityType;
		boolean hasSpecialOffer;
		PROXY_SubscriptionInventoryInfo subscriptionInventoryInfos[];
		PROXY_ProductInventoryInfo productInventoryInfo;
		PROXY_ProductOffer productOffers[];
		PROXY_SubscriptionOffer subscriptionOffers[];
		String metadataClassID;
		String metadataClassName;
		String wapIcon;
		String webLogo;
		String wapLogo;
		PROXY_ContentPreviewObject previews[];
		PROXYMenuExtInfo menuExtInfo;
		PROXYRankingInfo itemRanking;
		long publishDate;

		/**
		 * For a single item, everything is read from json.item. For a bundle, json is rebound to
		 * json.package and the common fields come from package.currentNode, while subscription
		 * inventory and offers are read from the package itself. When the chosen object is
		 * missing, every field keeps its Java default.
		 */
		PROXY_ItemDetails(JSONParser.JSONObject json, boolean isBundle) {
			JSONParser.JSONObject obj;
			if (!isBundle) {
				obj = (JSONParser.JSONObject) json.fieldValue(itemNodeName);
			} else {
				obj = (JSONParser.JSONObject) json.fieldValue(bundleNodeName);
				// Rebinding json here is what lets the bundle branch below read subscription data
				// from the package rather than from the caller's outer object.
				json = obj;
				if (obj != null)
					obj = (JSONParser.JSONObject) obj
							.fieldValue(ProxyHelper.PROXY_ItemDetails.currentNode);
			}
			if (obj != null) {
				name = ProxyHelper.getProxyString(obj, "name");
				attributes = ProxyHelper.getProxyAttributes(obj);
				description = ProxyHelper.getProxyString(obj, "description");
				currentVersion = new ProxyHelper.PROXY_CurrentVersion(obj);
				catalogObjectId = new ProxyHelper.PROXY_Id(obj,
						"catalogObjectId");
				entityType = ProxyHelper.getProxyInt(obj, "entityType");
				hasSpecialOffer = ProxyHelper.getProxyBoolean(obj,
						"hasSpecialOffer");
				if (!isBundle) {
					// Inventory is looked up under the key held in
					// PROXY_SubscriptionInventoryInfo.nodeName, and getArray expects an array at
					// that key. A missing or empty array leaves subscriptionInventoryInfos null.
					subscriptionInventoryInfos = ProxyHelper.PROXY_SubscriptionInventoryInfo
							.getArray(
									ProxyHelper.PROXY_SubscriptionInventoryInfo.nodeName,
									obj);
					JSONParser.JSONObject tmp = (JSONParser.JSONObject) obj
							.fieldValue(ProxyHelper.PROXY_ProductInventoryInfo.nodeName);
					// The product inventory object is looked up here and passed with a null key,
					// so its constructor reads the object directly instead of looking up a child
					// again.
					if (tmp == null)
						productInventoryInfo = null;
					else
						productInventoryInfo = new ProxyHelper.PROXY_ProductInventoryInfo(
								tmp, null);
					JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) obj
							.fieldValue(ProxyHelper.PROXY_ProductOffer.nodeName);
					// The productOffers, subscriptionOffers and previews sections all follow the
					// same rule: a missing or empty array gives null, never a zero-length array.
					if (jsonItems != null && jsonItems.itemCount() != 0) {
						productOffers = new ProxyHelper.PROXY_ProductOffer[jsonItems
								.itemCount()];
						for (int i = 0; i < jsonItems.itemCount(); i++) {
							JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
									.item(i);
							productOffers[i] = new ProxyHelper.PROXY_ProductOffer(
									attrObj);
						}
					} else {
						productOffers = null;
					}
					// Single items read subscription offers from the plural "subscriptionOffers"
					// key (arrayName), whereas bundles below use the singular nodeName key.
					jsonItems = (JSONParser.JSONArray) obj
							.fieldValue(ProxyHelper.PROXY_SubscriptionOffer.arrayName);
					if (jsonItems != null && jsonItems.itemCount() != 0) {
						subscriptionOffers = new ProxyHelper.PROXY_SubscriptionOffer[jsonItems
								.itemCount()];
						for (int i = 0; i < jsonItems.itemCount(); i++) {
							JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
									.item(i);
							subscriptionOffers[i] = new ProxyHelper.PROXY_SubscriptionOffer(
									attrObj);
						}
					} else {
						subscriptionOffers = null;
					}
					metadataClassID = ProxyHelper
							.getProxyString(obj, "metadataClassID");
					metadataClassName = ProxyHelper.getProxyString(obj,
							"metadataClassName");
					wapIcon = ProxyHelper.getProxyString(obj, "wapIcon");
					webLogo = ProxyHelper.getProxyString(obj, "webLogo");
					wapLogo = ProxyHelper.getProxyString(obj, "wapLogo");
					jsonItems = (JSONParser.JSONArray) obj
							.fieldValue(ProxyHelper.PROXY_ContentPreviewObject.arrayName);
					if (jsonItems != null && jsonItems.itemCount() != 0) {
						previews = new ProxyHelper.PROXY_ContentPreviewObject[jsonItems
								.itemCount()];
						for (int i = 0; i < jsonItems.itemCount(); i++) {
							JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
									.item(i);
							previews[i] = new ProxyHelper.PROXY_ContentPreviewObject(
									attrObj);
						}
					} else {
						previews = null;
					}
					menuExtInfo = ProxyHelper.getProxyExtInfo(obj);
					itemRanking = ProxyHelper.getProxyRankingInfo(obj,
							"itemRanking");
					publishDate = ProxyHelper.getProxyLong(obj, "publishDate");

				} else {
					// Bundle path: only subscription inventory and subscription offers are filled,
					// both from the package object. Product inventory, product offers, previews,
					// logos, ext info, ranking and publishDate stay at their defaults.
					subscriptionInventoryInfos = ProxyHelper.PROXY_SubscriptionInventoryInfo
							.getArray(
									ProxyHelper.PROXY_SubscriptionInventoryInfo.nodeName,
									json);
					// Get subscriptionOffers for bundle
					JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
							.fieldValue(ProxyHelper.PROXY_SubscriptionOffer.nodeName);
					if (jsonItems != null && jsonItems.itemCount() != 0) {
						subscriptionOffers = new ProxyHelper.PROXY_SubscriptionOffer[jsonItems
								.itemCount()];
						for (int i = 0; i < jsonItems.itemCount(); i++) {
							JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
									.item(i);
							subscriptionOffers[i] = new ProxyHelper.PROXY_SubscriptionOffer(
									attrObj);
						}
					} else {
						subscriptionOffers = null;
					}
				}
			}
		}
	}

	public static class PROXY_ContentPreviewObject {
		static String arrayName = "previews";
		String deviceGroups[];
		String flavorId;
		boolean isImage;
		String locales[];
		String mediaFormat;
		String mediaType;
		byte status;
		String previewURL;
		PROXY_FileObject contentFile;

		/**
		 * The JSON constructor sets only previewURL and leaves every other field at its default.
		 */
		PROXY_ContentPreviewObject(JSONParser.JSONObject json) {
			previewURL = ProxyHelper.getProxyString(json, "previewURL");
		}

		/**
		 * Wraps a file name in a new PROXY_FileObject and leaves previewURL null.
		 */
		public PROXY_ContentPreviewObject(String fileName) {
			contentFile = new PROXY_FileObject();
			contentFile.fileName = fileName;
		}
	}

	public static class PROXY_serviceTerms {
		static String nodeName = "serviceTerms";
		long lastUpdateTime;
		String serviceTermsAgreementUrl;

		/**
		 * Fills the fields from the "serviceTerms" child and returns true only when that child
		 * exists and is a JSON object. Otherwise it returns false and leaves the fields untouched,
		 * so a reused instance keeps its earlier values. The instanceof test keeps a non-object
		 * value from causing a ClassCastException.
		 */
		boolean init(JSONParser.JSONObject json) {
			boolean result = false;
			if (json != null) {
				JSONParser.JSONBase obj = json.fieldValue(nodeName);
				if (obj != null && obj instanceof JSONParser.JSONObject) {
					JSONParser.JSONObject jobj = (JSONParser.JSONObject) obj;
					lastUpdateTime = ProxyHelper
							.getProxyLong(jobj, "lastUpdateTime");
					serviceTermsAgreementUrl = ProxyHelper.getProxyString(jobj,
							"serviceTermsAgreementUrl");
					result = true;
				}
			}
			return result;
		}

		PROXY_serviceTerms() {
		}
	}

	public static class PROXY_FileObject {
		byte fileContent[];
		String fileName;

		PROXY_FileObject() {
		}

		/**
		 * Reads fileName from the named child; when the child is missing, fileName stays null.
		 * fileContent is not set by either constructor.
		 */
		PROXY_FileObject(JSONParser.JSONObject json, String nodeName) {
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null)
				fileName = ProxyHelper.getProxyString(obj, "fileName");
		}
	}

	public static class PROXY_SubscriptionOffer {
		static String nodeName = "subscriptionOffer";
		static String arrayName = "subscriptionOffers";
		String description;
		boolean hasSpecialOffer;
		String purchaseToken;
		String subscriptionOfferId;
		String name;
		String catalogId;
		String promotionDescription;
		String priceOfferDescription;
		String subscriptionModel;
		PROXY_PriceInfo priceInfo[];

		/**
		 * Parses one offer object directly, with no child lookup. catalogId comes from the nested
		 * catalogId object's value and stays null if that object is missing. The three
		 * attribute-based descriptions stay null when there are no attributes or no attribute with
		 * that name.
		 */
		PROXY_SubscriptionOffer(JSONParser.JSONObject json) {
			description = ProxyHelper.getProxyString(json, "description");
			hasSpecialOffer = ProxyHelper
					.getProxyBoolean(json, "hasSpecialOffer");
			purchaseToken = ProxyHelper.getProxyString(json, "purchaseToken");
			subscriptionOfferId = ProxyHelper.getProxyString(json,
					"subscriptionOfferId");
			name = ProxyHelper.getProxyString(json, "name");
			JSONParser.JSONObject catalogIdObj = (JSONParser.JSONObject) json
					.fieldValue("catalogId");
			if (catalogIdObj != null)
				catalogId = ProxyHelper.getProxyString(catalogIdObj, "value");

			PROXYAttribute[] attributes = ProxyHelper
					.getProxyAttributes(json);
			if (attributes != null) {
				promotionDescription = ProxyHelper.getAttribute(attributes,
						"Promotion Description");
				priceOfferDescription = ProxyHelper.getAttribute(attributes,
						"Price Offer Description");
				subscriptionModel = ProxyHelper.getAttribute(attributes,
						"Subscription Model");
			}

			JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
					.fieldValue(ProxyHelper.PROXY_PriceInfo.nodeName);
			// Each priceInfo item is passed with a null key, so PROXY_PriceInfo reads the item as
			// the price object itself. A missing or empty array leaves priceInfo null.
			if (jsonItems != null && jsonItems.itemCount() != 0) {
				priceInfo = new ProxyHelper.PROXY_PriceInfo[jsonItems
						.itemCount()];
				for (int i = 0; i < jsonItems.itemCount(); i++) {
					JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
							.item(i);
					priceInfo[i] = new ProxyHelper.PROXY_PriceInfo(attrObj,
							null);
				}
			} else {
				priceInfo = null;
			}
		}
	}

	public static class PROXY_OperationStatus {
		static String nodeName = "results";
		boolean operationStatus;
		int numResults;
		PROXY_ListResults listResults;

		PROXY_OperationStatus(JSONParser.JSONObject json) {
			// Reads status and count from json.results. listResults is built from the outer json,
			// so PROXY_ListResults looks for a "listResults" object next to results rather than
			// inside it. When results is missing, all three fields stay at their defaults,
			// including a null listResults.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				operationStatus = ProxyHelper
						.getProxyBoolean(obj, "operationStatus");
				numResults = ProxyHelper.getProxyInt(obj, "numResults");
				listResults = new ProxyHelper.PROXY_ListResults(json);
			}
		}
	}

	public static class PROXY_ListResults {
		static String nodeName = "listResults";
		static String arrayName = "listResults";
		int code;
		String description;
		int severity;

		PROXY_ListResults(JSONParser.JSONObject json) {
			// Reads code, description and severity from a child object named "listResults". If
			// there is no such child, the fields stay 0 and null rather than -1 and "".
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				code = ProxyHelper.getProxyInt(obj, "code");
				description = ProxyHelper.getProxyString(obj, "description");
				severity = ProxyHelper.getProxyInt(obj, "severity");
			}
		}

		static PROXY_ListResults[] getArray(JSONParser.JSONObject json) {
			// Builds one entry per item of the "listResults" array. Each item goes to the
			// constructor, which looks for a nested listResults object inside it, so the
			// assignments that follow are what actually set the fields from the item; a missing
			// code becomes -1. A missing or empty array returns null.
			JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
					.fieldValue(arrayName);
			PROXY_ListResults[] tmp;
			if (jsonItems != null && jsonItems.itemCount() != 0) {
				tmp = new PROXY_ListResults[jsonItems.itemCount()];
				for (int i = 0; i < jsonItems.itemCount(); i++) {
					JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
							.item(i);
					tmp[i] = new PROXY_ListResults(attrObj);
					tmp[i].code = ProxyHelper.getProxyInt(attrObj, "code");
					tmp[i].description = ProxyHelper.getProxyString(attrObj,
							"description");
					tmp[i].severity = ProxyHelper.getProxyInt(attrObj,
							"severity");
				}
			} else {
				tmp = null;
			}
			return tmp;
		}
	}

	public static class PROXY_DeliveryOperationResultList {
		static String nodeName = "results";
		String deliveryMethod;
		String deliveryProtocol;
		String deliverySystem;
		String deliveryTransactionID;
		String drmTechnology;
		String flavorID;
		String purchaseTransactionID;
		String url;
		PROXY_ListResults listResults[];
		String originalFileName;
		String packageName;

		PROXY_DeliveryOperationResultList(JSONParser.JSONObject json) {
			// Copies the delivery fields from json.results, then scans its listResults for two
			// codes. For code 23050, originalFileName is the description minus its first 10
			// characters; for 23060, packageName is the description minus its first 14. For
			// example, a 20-character description with code 23060 leaves its last 6 characters. A
			// matching description shorter than its prefix makes substring throw
			// StringIndexOutOfBoundsException, and a later match overwrites an earlier one.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				deliveryMethod = ProxyHelper.getProxyString(obj,
						"deliveryMethod");
				deliveryProtocol = ProxyHelper.getProxyString(obj,
						"deliveryProtocol");
				deliverySystem = ProxyHelper.getProxyString(obj,
						"deliverySystem");
				deliveryTransactionID = ProxyHelper.getProxyString(obj,
						"deliveryTransactionID");
				drmTechnology = ProxyHelper.getProxyString(obj, "drmTechnology");
				flavorID = ProxyHelper.getProxyString(obj, "flavorID");
				purchaseTransactionID = ProxyHelper.getProxyString(obj,
						"purchaseTransactionID");
				url = ProxyHelper.getProxyString(obj, "url");
				listResults = ProxyHelper.PROXY_ListResults.getArray(obj);
				// set original file name and package name
				for (int i = 0; (listResults != null)
						&& (i < listResults.length); ++i) {
					if (listResults[i].code == 23050) // ResourceURL
						originalFileName = listResults[i].description
								.substring(10);
					else if (listResults[i].code == 23060) // JAR and JAD
						packageName = listResults[i].description.substring(14);
				}
			}
		}
	}

	public static class PROXY_PricePlanId {
		static String nodeName = "pricePlanId";
		String pricePlanId;
		String priceSetId;

		PROXY_PricePlanId(JSONParser.JSONObject json) {
			// The fields stay null when the "pricePlanId" child is absent, but the holder itself
			// still exists, so a caller's pricePlanId reference is non-null.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				pricePlanId = ProxyHelper.getProxyString(obj, "pricePlanId");
				priceSetId = ProxyHelper.getProxyString(obj, "priceSetId");
			}
		}
	}

	public static class PROXY_PriceInfo {
		static String nodeName = "priceInfo";
		String billingModelName;
		String campaignDesc;
		String campaignId;
		int creditPoints;
		String currency;
		String discountPlanName;
		float price;
		String priceDescription;
		String priceDetailedDescription;
		String pricePlanName;
		String priceShortDescription;
		float VAT;
		PROXY_PricePlanId pricePlanId;

		PROXY_PriceInfo(JSONParser.JSONObject json, String nodeName) {
			// With a null nodeName, json is the price object itself. Otherwise the named child is
			// used; if it is missing, the constructor returns early with all fields at their
			// defaults and pricePlanId null. PROXY_ProductOffer relies on that null pricePlanId to
			// detect the early return.
			if (nodeName != null) {
				json = (JSONParser.JSONObject) json.fieldValue(nodeName);
				if (json == null)
					return;
			}
			billingModelName = ProxyHelper.getProxyString(json,
					"billingModelName");
			campaignDesc = ProxyHelper.getProxyString(json, "campaignDesc");
			campaignId = ProxyHelper.getProxyString(json, "campaignId");
			creditPoints = ProxyHelper.getProxyInt(json, "creditPoints");
			currency = ProxyHelper.getProxyString(json, "currency");
			discountPlanName = ProxyHelper.getProxyString(json,
					"discountPlanName");
			price = ProxyHelper.getProxyFloat(json, "price");
			priceDescription = ProxyHelper.getProxyString(json,
					"priceDescription");
			priceDetailedDescription = ProxyHelper.getProxyString(json,
					"priceDetailedDescription");
			pricePlanName = ProxyHelper.getProxyString(json, "pricePlanName");
			priceShortDescription = ProxyHelper.getProxyString(json,
					"priceShortDescription");
			VAT = ProxyHelper.getProxyFloat(json, "VAT");

			// Always assigned once past the early return, so pricePlanId is null only when the
			// named child was missing.
			pricePlanId = new ProxyHelper.PROXY_PricePlanId(json);
		}
	}

	public static class PROXY_ProductOffer {
		static String nodeName = "productOffers";
		String contentDescription;
		String deliveryMethod;
		boolean isSubscriptionPrice;
		String purchaseToken;
		String subscriptionName;
		String subscriptionOfferId;
		PROXY_PriceInfo priceInfo;

		PROXY_ProductOffer(JSONParser.JSONObject json) {
			contentDescription = ProxyHelper.getProxyString(json,
					"contentDescription");
			deliveryMethod = ProxyHelper.getProxyString(json, "deliveryMethod");
			isSubscriptionPrice = ProxyHelper.getProxyBoolean(json,
					"isSubscriptionPrice");
			purchaseToken = ProxyHelper.getProxyString(json, "purchaseToken");
			subscriptionName = ProxyHelper
					.getProxyString(json, "subscriptionName");
			subscriptionOfferId = ProxyHelper.getProxyString(json,
					"subscriptionOfferId");
			// priceInfo is read from the offer's "priceInfo" child. If that child is missing, the
			// early return leaves pricePlanId null, and the plan id is then read from the offer
			// object itself. Otherwise the plan id found inside priceInfo is kept, even if its
			// fields are empty.
			priceInfo = new ProxyHelper.PROXY_PriceInfo(json,
					PROXY_PriceInfo.nodeName);
			if (priceInfo.pricePlanId == null)
				priceInfo.pricePlanId = new ProxyHelper.PROXY_PricePlanId(json);
		}
	}

	public static class PROXY_ProductInventoryInfo {
		static String nodeName = "productInventoryInfo";
		static String arrayName = "productInventoryInfos";
		String deliveryMethod;
		boolean isGift;
		String itemName;
		String mediaType;
		byte numberOfDeliveryAttempts;
		byte remainingFreeDownloads;
		byte userRanking;
		PROXY_PricePlanId pricePlanId;
		PROXY_Id productId;
		long purchaseTime;
		long expirationTime;
		String rightsID;
		String transactionID;
		String versionName;
		String availabilityStatus;
		String image;
		String originalFileName;
		String contentIdentifier;
		String artistName;
		PROXY_GiftInfo giftInfo;
		PROXY_NewestVersionAvailable newestVersionAvailable;
		boolean restricted;

		PROXY_ProductInventoryInfo(JSONParser.JSONObject json, String nodeName) {
			// Same null-key convention as PROXY_PriceInfo: a null key reads json directly, and a
			// missing named child returns early with all defaults.
			if (nodeName != null) {
				json = (JSONParser.JSONObject) json.fieldValue(nodeName);
				if (json == null)
					return;
			}
			deliveryMethod = ProxyHelper.getProxyString(json, "deliveryMethod");
			isGift = ProxyHelper.getProxyBoolean(json, "gift");
			itemName = ProxyHelper.getProxyString(json, "name");
			mediaType = ProxyHelper.getProxyString(json, "mediaType");
			// The byte casts keep the -1 sentinel for missing counts but wrap values above 127;
			// for example, 200 becomes -56.
			numberOfDeliveryAttempts = (byte) ProxyHelper.getProxyInt(json,
					"numberOfDeliveryAttempts");
			remainingFreeDownloads = (byte) ProxyHelper.getProxyInt(json,
					"remainingFreeDownloads");
			userRanking = (byte) ProxyHelper.getProxyInt(json, "userRanking");
			pricePlanId = new ProxyHelper.PROXY_PricePlanId(json);
			productId = new ProxyHelper.PROXY_Id(json, "productId");
			purchaseTime = ProxyHelper.getProxyLong(json, "purchaseTime");
			expirationTime = ProxyHelper.getProxyLong(json, "expirationTime");
			rightsID = ProxyHelper.getProxyString(json, "rightsID");
			transactionID = ProxyHelper.getProxyString(json, "transactionID");
			versionName = ProxyHelper.getProxyString(json, "versionName");
			availabilityStatus = ProxyHelper.getProxyString(json,
					"availabilityStatus");
			// image comes from the "wapIcon" key, not from an "image" key.
			image = ProxyHelper.getProxyString(json, "wapIcon");
			originalFileName = ProxyHelper.getProxyString(json,
					"originalFileName");
			contentIdentifier = ProxyHelper.getProxyString(json,
					"contentIdentifier");
			artistName = ProxyHelper.getProxyString(json, "artistName");
			// giftInfo and newestVersionAvailable are always created, even without gift data, so
			// callers must test their inner fields rather than null.
			giftInfo = new ProxyHelper.PROXY_GiftInfo(json, "giftInfo");
			newestVersionAvailable = new ProxyHelper.PROXY_NewestVersionAvailable(
					json);
			restricted = ProxyHelper.getProxyBoolean(json, "restricted");
		}

		static ProxyHelper.PROXY_ProductInventoryInfo[] getArray(
				JSONParser.JSONObject json) {
			// Makes one inventory entry per item of "productInventoryInfos", each read directly
			// with a null key. A missing or empty array returns null.
			JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
					.fieldValue(arrayName);
			ProxyHelper.PROXY_ProductInventoryInfo[] tmp;
			if (jsonItems != null && jsonItems.itemCount() != 0) {
				tmp = new ProxyHelper.PROXY_ProductInventoryInfo[jsonItems
						.itemCount()];
				for (int i = 0; i < jsonItems.itemCount(); i++) {
					JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
							.item(i);
					tmp[i] = new ProxyHelper.PROXY_ProductInventoryInfo(
							attrObj, null);
				}
			} else {
				tmp = null;
			}
			return tmp;
		}
	}

	public static class PROXY_SubscriptionInventoryInfo {
		static String nodeName = "subscriptionInventoryInfo";
		static String arrayName = "subscriptionInventoryInfos";
		String name;
		int balance;
		boolean canceled;
		long expirationTime;
		long purchaseTime;
		int quota;
		boolean recurrence;
		String service;
		String serviceName;
		String subscriptionOfferId;
		String subscriptionModel;
		String priceOfferDescription;
		String promotionDescription;
		String subscriptionUpgradeOfferId;
		PROXY_Id catalogId;

		PROXY_SubscriptionInventoryInfo(JSONParser.JSONObject json,
				String nodeName) {
			if (nodeName != null) {
				json = (JSONParser.JSONObject) json.fieldValue(nodeName);
				if (json == null)
					return;
			}
			name = ProxyHelper.getProxyString(json, "name");
			balance = ProxyHelper.getProxyInt(json, "balance");
			canceled = ProxyHelper
					.getProxyBoolean(json, "canceled");
			expirationTime = ProxyHelper.getProxyLong(json, "expirationTime");
			purchaseTime = ProxyHelper.getProxyLong(json, "purchaseTime");
			quota = ProxyHelper.getProxyInt(json, "quota");
			recurrence = ProxyHelper.getProxyBoolean(json,
					"recurrence");
			service = ProxyHelper.getProxyString(json, "service");
			serviceName = ProxyHelper.getProxyString(json, "serviceName");
			subscriptionOfferId = ProxyHelper.getProxyString(json,
					"subscriptionOfferId");
			// The attribute-based fields stay null when attributes are absent, because
			// findPROXYAttribute accepts a null array.
			PROXYAttribute[] attributes = ProxyHelper
					.getProxyAttributes(json);
			subscriptionModel = ProxyHelper.getAttribute(attributes,
					"Subscription Model");
			priceOfferDescription = ProxyHelper.getAttribute(attributes,
					"Price Offer Description");
			promotionDescription = ProxyHelper.getAttribute(attributes,
					"Promotion Description");
			subscriptionUpgradeOfferId = ProxyHelper.getAttribute(attributes,
					"Upgraded Offer ID");
			catalogId = new ProxyHelper.PROXY_Id(json, "catalogId");
		}

		static ProxyHelper.PROXY_SubscriptionInventoryInfo[] getArray(
				String name, JSONParser.JSONObject json) {
			// The array key is supplied by the caller, which lets item details pass the singular
			// nodeName key. Each item is read directly with a null key. A missing or empty array
			// returns null.
			JSONParser.JSONArray jsonItems = (JSONParser.JSONArray) json
					.fieldValue(name);
			ProxyHelper.PROXY_SubscriptionInventoryInfo[] tmp;
			if (jsonItems != null && jsonItems.itemCount() != 0) {
				tmp = new ProxyHelper.PROXY_SubscriptionInventoryInfo[jsonItems
						.itemCount()];
				for (int i = 0; i < jsonItems.itemCount(); i++) {
					JSONParser.JSONObject attrObj = (JSONParser.JSONObject) jsonItems
							.item(i);
					tmp[i] = new ProxyHelper.PROXY_SubscriptionInventoryInfo(
							attrObj, null);
				}
			} else {
				tmp = null;
			}
			return tmp;
		}
	}

	public static class PROXY_NewestVersionAvailable {
		static String nodeName = "newestVersionAvailable";
		long entityType;
		String value;

		PROXY_NewestVersionAvailable(JSONParser.JSONObject json) {
			// entityType is stored as a long but read with getProxyInt, so a missing field gives
			// -1. value uses getProxyStringOrNull, so it stays null when the object exists but
			// lacks a value.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				entityType = ProxyHelper.getProxyInt(obj, "entityType");
				value = ProxyHelper.getProxyStringOrNull(obj, "value");
			}
		}
	}

	public static class PROXY_Id {
		String value;
		long entityType;

		PROXY_Id(JSONParser.JSONObject json, String nodeName) {
			// When the named child is missing, value is null and entityType is 0. When the child
			// exists but lacks these fields, they read "" and -1. A null value therefore means
			// there was no id object at all.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				value = ProxyHelper.getProxyString(obj, "value");
				entityType = ProxyHelper.getProxyInt(obj, "entityType");
			}
		}
	}

	public static class PROXY_GiftInfo {
		long expirationTime;
		PROXY_SubscriberID subscriberId;
		PROXY_SubscriberID senderId;
		int giftStatus;

		PROXY_GiftInfo(JSONParser.JSONObject json, String nodeName) {
			// The recipient and sender ids are each their own PROXY_SubscriberID, both created
			// whenever the gift object exists.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				expirationTime = ProxyHelper.getProxyLong(obj,
						"expirationTime");
				subscriberId = new ProxyHelper.PROXY_SubscriberID(obj,
						"subscriberId");
				senderId = new ProxyHelper.PROXY_SubscriberID(obj, "senderId");
				giftStatus = ProxyHelper.getProxyInt(obj, "giftStatus");
			}
		}
	}

	public static class PROXY_SubscriberID {
		String value;
		String fieldName;
		int userType;

		PROXY_SubscriberID(JSONParser.JSONObject json, String nodeName) {
			// fieldName is copied from a JSON field literally named "fieldName", not from the key
			// this object was found under. A missing child leaves all three fields at their Java
			// defaults.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				value = ProxyHelper.getProxyString(obj, "value");
				fieldName = ProxyHelper.getProxyString(obj, "fieldName");
				userType = ProxyHelper.getProxyInt(obj, "userType");
			}
		}
	}

	public static class PROXY_GroupedSearchResult {
		/**
		 * items holds PROXYMenu objects from getProxyMenus, or null when the group's menu array is
		 * empty. total comes from menuSize.
		 */
		Vector items;
		String mediaType;
		int total;
	}

	public static class PROXY_BestFlavor {
		String deliveryMethod;
		String flavorID;
		boolean isTestArea;
	}

	public static class PROXY_CurrentVersion {
		static String nodeName = "currentVersion";
		PROXY_BestFlavor bestFlavors[];
		String priceSetId;
		boolean giftingEnabled;
		boolean recommendationEnabled;
		long fileSize;
		String mediaType;
		PROXY_Id itemID;
		String versionName;
		String orderingCode;
		String itemDescription;
		String itemName;
		String versionCode;
		String versionDescription;
		float suggestedPrice;
		float additionalPrice;

		PROXY_CurrentVersion(JSONParser.JSONObject json) {
			// Reads from the "currentVersion" child. When it is absent, everything stays at its
			// default, with suggestedPrice and additionalPrice at 0 rather than the -1 that
			// getProxyFloat would give.
			JSONParser.JSONObject obj = (JSONParser.JSONObject) json
					.fieldValue(nodeName);
			if (obj != null) {
				bestFlavors = null;// bestFlavors are not parsed
				priceSetId = ProxyHelper.getProxyString(obj, "priceSetId");
				giftingEnabled = ProxyHelper.getProxyBoolean(obj,
						"giftingEnabled");
				recommendationEnabled = ProxyHelper.getProxyBoolean(obj,
						"recommendationEnabled");
				fileSize = ProxyHelper.getProxyLong(obj, "fileSize");
				mediaType = ProxyHelper.getProxyString(obj, "mediaType");
				itemID = new ProxyHelper.PROXY_Id(obj, "itemID");
				versionName = ProxyHelper.getProxyString(obj, "versionName");
				orderingCode = ProxyHelper.getProxyString(obj, "orderingCode");
				itemDescription = ProxyHelper.getProxyString(obj,
						"itemDescription");
				itemName = ProxyHelper.getProxyString(obj, "itemName");
				versionCode = ProxyHelper.getProxyString(obj, "versionCode");
				versionDescription = ProxyHelper.getProxyString(obj,
						"versionDescription");
				suggestedPrice = ProxyHelper.getProxyFloat(obj,
						"suggestedPrice");
				additionalPrice = ProxyHelper.getProxyFloat(obj,
						"additionalPrice");
			}
		}
	}

	public static class PROXY_NotPurchasedSubscription {
		int deliveryMode;
		String name;
		String promotionDescription;
		String priceOfferDescription;
		String subscriptionModel;
		String entityName;
		int subscriptionType;
		String subscriptionOfferId;
		String catalogId;
		boolean allowedToUpdateDeliveryDate;
		String deliveryDay;
		int deliveryHour;
		int selectionMethod;
		int subscriptionPeriod;

		public PROXY_NotPurchasedSubscription(JSONParser.JSONObject json) {
			// A null json leaves every field at its Java default. catalogId is the value of the
			// nested catalogId object and stays null if that object is missing.
			if (json != null) {
				name = ProxyHelper.getProxyString(json, "name");
				PROXYAttribute[] attributes = ProxyHelper
						.getProxyAttributes(json);
				promotionDescription = ProxyHelper.getAttribute(attributes,
						"Promotion Description");
				priceOfferDescription = ProxyHelper.getAttribute(attributes,
						"Price Offer Description");
				subscriptionModel = ProxyHelper.getAttribute(attributes,
						"Subscription Model");
				entityName = ProxyHelper.getProxyString(json, "entityName");
				subscriptionType = ProxyHelper.getProxyInt(json,
						"subscriptionType");
				subscriptionOfferId = ProxyHelper.getProxyString(json,
						"subscriptionOfferId");
				JSONParser.JSONObject catalogIdObj = (JSONParser.JSONObject) json
						.fieldValue("catalogId");
				if (catalogIdObj != null)
					catalogId = ProxyHelper.getProxyString(catalogIdObj,
							"value");
				allowedToUpdateDeliveryDate = ProxyHelper.getProxyBoolean(json,
						"allowedToUpdateDeliveryDate");
				deliveryDay = ProxyHelper.getProxyString(json, "deliveryDay");
				deliveryHour = ProxyHelper.getProxyInt(json, "deliveryHour");
				selectionMethod = ProxyHelper.getProxyInt(json,
						"selectionMethod");
				subscriptionPeriod = ProxyHelper.getProxyInt(json,
						"subscriptionPeriod");
			}
		}
	}

	public static class PROXY_Version {
		String mediaType;
		String orderingCode;
		String versionCode;
		String versionName;

		public PROXY_Version(JSONParser.JSONObject json) {
			// A null json leaves all four fields null; a json that lacks these keys gives "".
			if (json != null) {
				mediaType = ProxyHelper.getProxyString(json, "mediaType");
				orderingCode = ProxyHelper.getProxyString(json, "orderingCode");
				versionCode = ProxyHelper.getProxyString(json, "versionCode");
				versionName = ProxyHelper.getProxyString(json, "versionName");
			}
		}
	}

	public static class PROXYMenu {
		float additionalPrice;
		PROXYAttribute attributes[];
		String catalogObjectId;
		String description;
		PROXYMenuExtInfo extInfo;
		boolean hasSpecialOffer;
		String name;
		String suggestedPriceCurrencyCode;
		PROXYRankingInfo rankingInfo;
		float suggestedPrice;
		/**
		 * type holds an entityType: from catalogObjectId.entityType in getProxyMenus, and from the
		 * node itself in getProxyCurrentNode.
		 */
		int type;
		String url;
		String webLogo;
		String wapLogo;
		String wapIcon;
		/**
		 * company, albumId and trackId are filled only by getProxyMenus, from attributes;
		 * getProxyCurrentNode leaves them null.
		 */
		String company;
		String albumId;
		String trackId;
	}

	public static class PROXYRankingInfo {
		float averageItemRanking;
		boolean eligableToRank;
		int numberOfRankers;
	}

	public static class PROXYMenuExtInfo {
		String companyDescription;
		String companyName;
		String externalId;
		boolean isPromoted;
		String mediaType;
	}

	public static class PROXYAttribute {
		/**
		 * type is -1 when the attribute object has no type field.
		 */
		String name;
		int type;
		String value;
	}

	public static class PROXYResults {
		boolean operationStatus;
		PROXYResult listResults[];
	}

	public static class PROXYResult {
		int code;
		String description;
		int severity;
	}

	public static class PROXYConfigThirdPartyVersion {
		String apkName;
		String apkType;
		String catalogObjectId;
		String externalURL;
		String latestVersionId;
	}

	public static class PROXYConfigStore {
		String catalogObjectId;
		String Name;
		String imageUrl;
		String contentType;
		String mediaType;
		String mediaFormat;
		String externalURL;
		String specialOffer;
		String mostPopular;
		String newReleases;
		/**
		 * type is the category that parseConfig derives from mediaType.
		 */
		int type;
	}

	public static class PROXYConfigThirdParty {
		String name;
		String imageUrl;
		String incentiveUrl;
		String incentiveTitle;
		PROXYConfigThirdPartyVersion[] versions;
	}

	public static class PROXYConfig {
		PROXYConfigStore stores[];
		PROXYConfigThirdParty musicThirdParties[];
		String portalRootId;
		String bannerPortalRootId;
		String bannerCategoryId;
		String specialOfferPkgId;
		String mostPopularPkgId;
		String newReleasesPkgId;
		String musicWelcomeTextUrl;
		String musicWelcomeTitle;
		String Money_Threshold;
		String FlexpayLink;
		String PrepaidLink;
		/**
		 * hostNb is read each time a PROXYConfig is constructed, to size MMSPDNRoutingHost, and
		 * again by parseConfig's loop. Because it is a mutable public static, changing it affects
		 * only instances created afterwards.
		 */
		public static int hostNb = 3;
		String MMSPDNRoutingHost[] = new String[hostNb];
		/**
		 * Parsed in parseConfig from the "maximumSerarchResults" string.
		 */
		int maximumSearchResults;
		/**
		 * Maps image header names to values parsed from the Mall "imageHeaders" string;
		 * parseConfig always assigns a table here, possibly empty.
		 */
		Hashtable imageHeaders;
		String Time_Threshold;
		String dictionarySearchFile;
		String optInText;
	}

}
