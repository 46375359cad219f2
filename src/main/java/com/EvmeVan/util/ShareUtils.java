/*
 * Builds a share chooser for a plain-text message in which each app gets its own send intent
 * carrying the message and a per-package link. The nested Builder creates the instance, which
 * loads ranks and the default link from resources, and then sets title, subject, message and
 * links. share() queries apps accepting text/plain sends, drops blocked packages, sorts the rest
 * by rank and starts the chooser for a result.
 */
package com.EvmeVan.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Parcelable;

import com.EvmeVan.R;
import com.EvmeVan.user.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUtils {
	private final Activity mActivity;
	private final Resources mRes;

	/**
	 * Package name to rank, read from integer resources; a lower rank sorts earlier in the
	 * chooser.
	 */
	private HashMap<String, Integer> sharePriorities = new HashMap<String, Integer>();
	/**
	 * Package name to the link appended after the text; filled from string resources on first use
	 * when empty.
	 */
	private Map<String, String> links = new HashMap<String, String>();
	private String shareTitle, message, subject, defaultShareUrl;
	/**
	 * When true, every target gets defaultShareUrl and the map is never consulted.
	 */
	private boolean useDefaultLink;

	/**
	 * Both ranked compare by difference (ranks 2 and 5 give -3, so the first goes earlier), a
	 * ranked package precedes an unranked one, and two unranked ones compare equal, so the stable
	 * Collections.sort keeps their resolver order.
	 */
	Comparator<HashMap<String, String>> shareIntentCompare = new Comparator<HashMap<String, String>>() {
		@Override
		public int compare(HashMap<String, String> info1, HashMap<String, String> info2) {
			int value = 0;
			String packageName1 = info1.get("packageName");
			String packageName2 = info2.get("packageName");

			if (packageName1.equals(packageName2)) {
				value = 0;
			} else if (sharePriorities.containsKey(packageName1) && sharePriorities.containsKey(packageName2)) {
				value = sharePriorities.get(packageName1) - sharePriorities.get(packageName2);
			} else if (sharePriorities.containsKey(packageName1)) {
				value = -1;
			} else if (sharePriorities.containsKey(packageName2)) {
				value = 1;
			}

			return value;
		}
	};

	/**
	 * Resources are read here, before any Builder setter, so setDefaultLink overrides the resource
	 * link.
	 */
	private ShareUtils(Activity activity) {
		this.mActivity = activity;
		this.mRes = activity.getResources();
		createPriorities();
		defaultShareUrl = mRes.getString(R.string.default_share_link);
	}

	public void share() {
		String[] blacklist = {"com.google.android.apps.docs", "com.android.bluetooth", "com.samsung.android.app" +
				".FileShareClient", "com.dropbox.android", "com.google.android.apps.translate", "com.microsoft" +
				".skydrive"};
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The outcome comes back to the activity's onActivityResult under UserInfo.SHARE_REQUEST.
		mActivity.startActivityForResult(generateCustomChooserIntent(sendIntent, blacklist), UserInfo.SHARE_REQUEST);
	}

	private Intent generateCustomChooserIntent(Intent prototype, String[] forbiddenChoices) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
		Intent chooserIntent;

		// Only action and MIME type are copied, so resolution matches the apps the prototype would
		// reach, ignoring its extras.
		Intent dummy = new Intent(prototype.getAction());
		dummy.setType(prototype.getType());
		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(dummy, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				if (resolveInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(resolveInfo
						.activityInfo.packageName)) {
					continue;
				}

				HashMap<String, String> info = new HashMap<String, String>();
				info.put("packageName", resolveInfo.activityInfo.packageName);
				info.put("className", resolveInfo.activityInfo.name);
				String appName = String.valueOf(resolveInfo.loadLabel(mActivity.getPackageManager()));
				info.put("simpleName", appName);
				intentMetaInfo.add(info);
			}

			if (!intentMetaInfo.isEmpty()) {
				// sorting for nice readability
				Collections.sort(intentMetaInfo, shareIntentCompare);

				// create the custom intent list
				for (HashMap<String, String> metaInfo : intentMetaInfo) {
					// Cloning keeps the prototype's subject and flags while text, package and
					// class are set per target.
					Intent targetedShareIntent = (Intent) prototype.clone();
					if (metaInfo.get("packageName").contains("whatsapp")) {
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					}
					String messageStr = message;
					// For packages matching either substring the subject replaces the message as
					// the text body.
					if (metaInfo.get("packageName").contains("mms") || metaInfo.get("packageName").contains("twitter")) {
						messageStr = subject;
					}

					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, messageStr + " " + getShareUrl(metaInfo.get
							("packageName")));
					targetedShareIntent.setPackage(metaInfo.get("packageName"));
					targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
					targetedShareIntents.add(targetedShareIntent);
				}

				// The last sorted intent becomes the chooser's main target and the rest go in
				// EXTRA_INITIAL_INTENTS; removing it first keeps it from appearing twice. With
				// targets A, B, C, C is the main one.
				chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
						shareTitle);

				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
				return chooserIntent;
			}
		}
		// Reached when nothing resolves or every handler is blocked; the prototype text carries no
		// link.
		chooserIntent = Intent.createChooser(prototype, shareTitle);
		return chooserIntent;
	}

	/**
	 * An unlisted package, or any package while useDefaultLink is set, gets defaultShareUrl.
	 */
	private String getShareUrl(String packageName) {
		String retVal = null;
		if (!useDefaultLink) {
			// An empty map, including one passed through addLinks, is filled here with the
			// resource links.
			if (links.size() < 1) {
				createDefaultLinks();
			}
			try {
				retVal = links.get(packageName);
			} catch (Exception e) {
				// fall back to the default link
			}
		}
		if (retVal == null) {
			retVal = defaultShareUrl;
		}

		return retVal;
	}

	private void createDefaultLinks() {
		links.clear();
		links.put("com.facebook.katana", mRes.getString(R.string.facebook_share_link));
		links.put("com.whatsapp", mRes.getString(R.string.whatsapp_share_link));
		links.put("com.vkontakte.android", mRes.getString(R.string.vk_share_link));
		links.put("com.sina.weibo", mRes.getString(R.string.weibo_share_link));
		links.put("com.linkedin.android", mRes.getString(R.string.linkedin_share_link));
		links.put("com.facebook.orca", mRes.getString(R.string.messenger_share_link));
		links.put("com.twitter.android", mRes.getString(R.string.twitter_share_link));
		links.put("com.android.email", mRes.getString(R.string.email_share_link));
		links.put("com.google.android.gm", mRes.getString(R.string.gmail_share_link));
	}

	private void createPriorities() {
		sharePriorities.put("com.facebook.katana", mActivity.getResources().getInteger(R.integer.facebook));
		sharePriorities.put("com.twitter.android", mRes.getInteger(R.integer.twitter));
		sharePriorities.put("com.google.android.gm", mRes.getInteger(R.integer.gmail));
		sharePriorities.put("com.whatsapp", mRes.getInteger(R.integer.whatsup));
		sharePriorities.put("com.android.mms", mRes.getInteger(R.integer.sms));
		sharePriorities.put("com.vkontakte.android", mRes.getInteger(R.integer.vk));
		sharePriorities.put("com.sina.weibo", mRes.getInteger(R.integer.weibo));
		sharePriorities.put("com.linkedin.android", mRes.getInteger(R.integer.linkedin));
		sharePriorities.put("com.facebook.orca", mRes.getInteger(R.integer.messenger));
		sharePriorities.put("com.android.email", mRes.getInteger(R.integer.email));
	}

	/**
	 * Setters write straight into the instance made in the constructor, and build returns that
	 * same instance, so later setter calls still change it.
	 */
	public static class Builder {
		private ShareUtils mShareUtils;

		public Builder(Activity activity) {
			this.mShareUtils = new ShareUtils(activity);
		}

		public Builder addTitle(String title) {
			mShareUtils.shareTitle = title;
			return this;
		}

		public Builder addSubject(String subject) {
			mShareUtils.subject = subject;
			return this;
		}

		public Builder addMessage(String message) {
			mShareUtils.message = message;
			return this;
		}

		public Builder addLinks(Map<String, String> links) {
			mShareUtils.links = links;
			return this;
		}

		public Builder setDefaultLink(String defaultLink) {
			mShareUtils.defaultShareUrl = defaultLink;
			return this;
		}

		public Builder setUseDefaultLink(boolean useDefaultLink) {
			mShareUtils.useDefaultLink = useDefaultLink;
			return this;
		}

		public ShareUtils build() {
			return mShareUtils;
		}
	}
}
