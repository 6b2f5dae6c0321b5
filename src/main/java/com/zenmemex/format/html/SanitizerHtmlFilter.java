/*
 * Sanitizes HTML with an OWASP HtmlPolicyBuilder whitelist of text, list, heading, table, link and
 * image elements, a few presentation attributes per element, and style attributes through
 * allowStyling. URLs are limited to the listed protocols. The policy is compiled into a
 * PolicyFactory once in the constructor and reused by every filter call.
 */
package com.zenmemex.format.html;

import com.zenmemex.util.HtmlFilter;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public class SanitizerHtmlFilter implements HtmlFilter {
	
	final PolicyFactory factory;
	
	public SanitizerHtmlFilter(){
		// Elements and attributes not named here are removed by sanitize. The attribute rules only
		// take effect on elements that allowElements also admits.
		HtmlPolicyBuilder builder = new HtmlPolicyBuilder()
			.allowAttributes("class", "dir", "lang", "title").globally()
			.allowAttributes("align").onElements("div", "p", "table")
			.allowAttributes("align", "valign").onElements("thead", "tbody",
					"tfoot", "tr", "td", "th","colgroup", "col")
					.allowAttributes("color", "size", "face")
							.onElements("font") // 标签为font的字体属性白名单
							.allowUrlProtocols("http", "https", "mailto", "tel")
							.allowElements("a") // 允许"a"标签
							.allowAttributes("href").onElements("a") // 允许"a"标签的"href"属性

							.allowAttributes("width", "height", "src", "alt",
									"border", "align").onElements("img") // 允许"img"标签的"width","height","src","alt","border","align"属性
							.allowAttributes("width", "bordercolor", "bgcolor")
							.onElements("table", "tr", "td", "th")
							.allowAttributes("border", "background",
									"cellpadding", "cellspacing").onElements(
									"table")
							.allowAttributes("height", "background", "abbr",
									"axis", "colspan", "rowspan", "headers",
									"nowrap", "scope").onElements("td", "th")
							.allowUrlProtocols("http", "https")
							.allowStyling() // 允许style
							.allowElements("a", "img", "font", "b", "i", "s",
									"u", "o", "sup", "sub", "ins", "del",
									"strong", "strike", "tt", "code", "big",
									"small", "br", "span", "p", "div", "h1",
									"h2", "h3", "h4", "h5", "h6", "ul", "ol",
									"li", "dd", "dt", "dl", "blockquote",
									"table", "thead", "tbody", "tfoot", "tr",
									"th", "td");
		factory = builder.toFactory();		
	}

	@Override
	public String filter(String html) {
		// Returns the markup as rewritten by the policy built in the constructor.
		return factory.sanitize(html);
	}

}
