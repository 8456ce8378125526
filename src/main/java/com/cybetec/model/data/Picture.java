/*
 * Parses a picture token into its size, hash, url and crop list, using one of two layouts chosen
 * by a leading 'U'. The url layout, as built by createToken, is 'U<width>:<height>:<url>'. Any
 * other token is read as 'hash:width:height:scale' followed by '~'-separated crop entries. create
 * returns null for a null token, or when parsing throws, for example on too few fields.
 */
package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

public class Picture {
	
	private Picture(String token) {
		
		if (token.startsWith(U)) {
			
			final int n1 = token.indexOf(":");
			final int n2 = token.indexOf(":", n1 + 1);
			
			width = ParseUtils.parseDimension(token.substring(1, n1));
			height = ParseUtils.parseDimension(token.substring(n1 + 1, n2));
			
			url = token.substring(n2 + 1);
			// The hash is the url's last path segment without its extension, e.g. "a/b/c.jpg"
			// gives "c". A last segment with no '.' is kept whole.
			final int slash = url.lastIndexOf('/');
			final int dot = url.lastIndexOf('.');
			hash = url.substring(slash + 1, dot > slash ? dot : url.length());
			
			scale = 1f;
		} else {
			final String[] allCrops = token.split("~");
			final String[] key = allCrops[0].split(":");
			
			hash = key[0];		
			width = ParseUtils.parseDimension(key[1]);
			height = ParseUtils.parseDimension(key[2]);
			scale = ParseUtils.parseFloat(key[3], 1f);
			
			// Each crop entry is 'left:top:width:height:rotation'; a token with no '~' yields an
			// empty crop list.
			for (int i = 1, n = allCrops.length; i < n; i++) {
				final String[] cropArgs = allCrops[i].split(":");
				final Crop crop = new Crop();
				
				crop.left = ParseUtils.parseDimension(cropArgs[0]);
				crop.top = ParseUtils.parseDimension(cropArgs[1]);
				crop.width = ParseUtils.parseDimension(cropArgs[2]);
				crop.height = ParseUtils.parseDimension(cropArgs[3]);
				crop.rotation = ParseUtils.parseInteger(cropArgs[4], 0);
				
				crops.add(crop);
			}
		}
	}
	
	public static Picture create(String token) {
		Picture picture = null;
		
		if (token != null) {
			try {
				picture = new Picture(token);
			} catch (Exception e) {
				// malformed token: no picture
			}
		}
		
		return picture;
	}
	
	public static String createToken(String url) {
		return createToken(url, 0, 0);
	}
	
	public static String createToken(String url, int w, int h) {
		return U + w + ":" + h + ":" + url;
	}

	private static final String U = "U";
	
	public String hash;
	public float scale = 1f;
	
	public int width;
	public int height;
	
	public String url;
	
	public final List<Crop> crops = new ArrayList<Crop>();
	
	public static class Crop {
		public int left;
		public int top;
		public int width;
		public int height;
		public int rotation;
	}
}
