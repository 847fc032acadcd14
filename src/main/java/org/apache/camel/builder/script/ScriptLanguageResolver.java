/*
 * Camel resolver that returns a ScriptLanguage for any name ScriptBuilder reports as supported,
 * and null for all others.
 */
package org.apache.camel.builder.script;

import org.apache.camel.CamelContext;
import org.apache.camel.spi.Language;
import org.apache.camel.spi.LanguageResolver;

@SuppressWarnings("deprecation")
public class ScriptLanguageResolver implements LanguageResolver {

	@Override
	public Language resolveLanguage(String name, CamelContext context) {
		if(ScriptBuilder.supportScriptLanguage(name)){
			return new ScriptLanguage(name);
		}
		return null;
	}

}
