package com.melsania.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class for building Java URL objects that have a timeout capability
 */
public class URLFactory {
	
	private URLFactory() {
		// hidden
	}
	
	public static URL newURL(String spec, int soTimeout) throws MalformedURLException {
		
		// Specs starting with https keep the default handler, so soTimeout does not apply to them.
		if (spec != null && (spec.startsWith("https"))) {
			return new URL(spec);
		}
		return new URL(null, spec, new StreamHandler(soTimeout));	
	}
}
