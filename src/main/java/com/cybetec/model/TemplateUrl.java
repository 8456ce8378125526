/*
 * Parses an edition URL into guid, edition, a root two segments up, credentials, host and scheme,
 * and builds template, control, collection and picture archive URLs from it. isValid becomes true
 * only when every parsing step succeeds; fromHtmlLink returns null otherwise, and createDefault
 * keeps one lazily built shared instance that setDefaultTemplate can replace.
 */
package com.cybetec.model;

import com.cybetec.BuildConfig;
import com.cybetec.Config;
import com.cybetec.TemplateMode;

import java.net.URI;
import java.net.URISyntaxException;

public class TemplateUrl {

	// common
	private TemplateMode mode;
	private String root;

	public String url;
	public String scheme;
	public String host;
	public String login;
	public String guid;
	public String edition;
	public String password;
	public boolean isValid;

	private static TemplateUrl sDefaultTemplate;

	private TemplateUrl(String url, TemplateMode mode) {
		this.mode = mode;
		this.url = url;

		if (this.url.endsWith("/")) {
			this.url = this.url.substring(0, this.url.length() - 1);
		}

		// http://203.0.113.10/services/devices/<guid>/<edition>
		try {
			String[] parts = this.url.split("/");
			edition = parts[parts.length - 2];
			guid = parts[parts.length - 3];
		}
		catch(ArrayIndexOutOfBoundsException e) {
			return;
		}

		// http://203.0.113.10/services
		root = this.url.substring(0, this.url.lastIndexOf('/'));
		root = root.substring(0, root.lastIndexOf('/'));

		// parse
		URI uri = null;

		try {
			uri = new URI(root);
		}
		catch(URISyntaxException e) {
			return;
		}

		// login:password@host/services
		login = "";
		password = "";

		String userInfo = uri.getUserInfo();	// login:password

		if (userInfo != null && userInfo.contains(":")) {
			// Limit -1 keeps empty parts, so user: gives an empty password; a third part is
			// dropped, and without a colon both stay empty.
			String[] info = userInfo.split(":", -1);
			login = info[0];
			password = info[1];
		}

		host = uri.getHost();
		scheme = uri.getScheme();
		isValid = true;
	}

	/**
	 * Compares only the slash-trimmed url, so draft and published forms of one URL are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TemplateUrl) {
			TemplateUrl info = (TemplateUrl) o;
			return info.url.equals(url);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return url;
	}

    public String getTemplateUrl() {
        return url + (isDraft() ? "/draft-template.zip" : "/template.zip");
    }

	public String getControlUrl() {
		return url + "/control.zip";
	}

	public String getCollectionUrl(String code, int buildId) {
		return url + "/" + code + "/collection-" + code + "-" + buildId + ".zip";
	}

	public String getCollectionUrl(String code) {
		return url + "/" + code + "/collection-" + code + ".zip";
	}

	/**
	 * Shards by the first hash character, so small hash ab12 gives root/small/a/ab12.zip; the hash
	 * must be non-empty.
	 */
	public String getPicPath(String hash, boolean isSmall) {
		return root + "/" + (isSmall ? "small" : "large") + "/" + hash.charAt(0) + "/" + hash + ".zip";
	}

    public String getTemplateFilename() {
        return isDraft() ? "draft-template.xml" :  "template.xml";
    }

	public boolean isDraft() {
		return mode == TemplateMode.DRAFT;
	}

    /**
     * A "cybetec" prefix becomes https. The file name is stripped and decides draft mode.
     * Returns null when the URL does not parse.
     */
    public static TemplateUrl fromHtmlLink(String htmlLink) {
        String httpUrl = htmlLink.startsWith("cybetec")
                ? htmlLink.replaceFirst("cybetec", "https")
                : htmlLink;
        String url = httpUrl.substring(0, httpUrl.lastIndexOf('/'));
        TemplateMode mode = htmlLink.endsWith("draft-template.zip")
                ? TemplateMode.DRAFT
                : TemplateMode.PUBLISHED;
        TemplateUrl result = new TemplateUrl(url,  mode);

        return (!result.isValid ? null : result);
    }


	//
	// DEFAULT
	//

	public static void setDefaultTemplate(TemplateUrl defaultTemplate) {
		// Passing null makes the next createDefault rebuild the built-in default.
		sDefaultTemplate = defaultTemplate;
	}

	public static TemplateUrl createDefault() {
		if (sDefaultTemplate == null) {
			String edition = "alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/1";
			String template = String.format("%s/devices/%s/" + "published", Config.getServicesURL(), edition);
			// Mode comes from the build config, and unlike fromHtmlLink isValid is not checked
			// here.
			sDefaultTemplate = new TemplateUrl(template, BuildConfig.TEMPLATE);
		}

		return sDefaultTemplate;
	}
}
