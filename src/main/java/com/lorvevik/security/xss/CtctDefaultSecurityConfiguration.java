/*
 * Extends ESAPI's DefaultSecurityConfiguration with a way to build a configuration in which
 * bracketed property values are replaced by ValidationCategory entries.
 */
package com.lorvevik.security.xss;

import java.util.Iterator;
import java.util.Properties;

import org.owasp.esapi.reference.DefaultSecurityConfiguration;

public class CtctDefaultSecurityConfiguration extends
		DefaultSecurityConfiguration {

	public CtctDefaultSecurityConfiguration() {
		super();
	}

	public CtctDefaultSecurityConfiguration(Properties properties) {
		super(properties);
	}

	@Override
	public Properties getESAPIProperties() {
		return super.getESAPIProperties();
	}

	/**
	 * Returns a new Properties, and null input gives an empty one. For a value starting with [,
	 * the first and last characters are dropped to form a category name, e.g. [Email] looks up
	 * ValidationCategory.Email; the key gets that value, or is left out when the category is
	 * undefined. Other entries are copied unchanged, and debug lines go to standard output.
	 */
	public static Properties resolveEsapiCategories(Properties p) {
		Properties pRet = new Properties();
		if (p != null) {
			for (Iterator<?> i = p.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				String value = p.getProperty(key);
				if (value.startsWith("[")) {
					System.out.println("*K: " + key);
					System.out.println("*V: " + value);
					System.out.println("*P: ValidationCategory."
							+ value.substring(1, value.length() - 1));
					System.out.println("**P: "
							+ p.getProperty("ValidationCategory."
									+ value.substring(1, value.length() - 1)));
					if (p.getProperty("ValidationCategory."
							+ value.substring(1, value.length() - 1)) != null) {
						pRet.put(key, p.getProperty("ValidationCategory."
								+ value.substring(1, value.length() - 1)));
					}
				} else {
					pRet.put(key, value);
				}
			}
		}
		return pRet;
	}

	public static DefaultSecurityConfiguration getResolvedDefaultSecurityConfiguration() {
		// A default instance is built only to read the loaded properties, which are then resolved
		// and used to build the returned instance.
		CtctDefaultSecurityConfiguration sc = new CtctDefaultSecurityConfiguration();
		Properties p = CtctDefaultSecurityConfiguration
				.resolveEsapiCategories(sc.getESAPIProperties());
		CtctDefaultSecurityConfiguration dsc = new CtctDefaultSecurityConfiguration(
				p);
		// only the keys are printed, the values may hold encryption secrets
		System.out.println(dsc.getESAPIProperties().keySet().toString());
		return dsc;
	}

}
