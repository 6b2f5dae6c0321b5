/*
 * Builds and runs a whitelist HTML filter. HtmlFilterBuilder gathers allowed element names,
 * per-element and global attribute rules with optional value regexes, extra image and link address
 * patterns, skip-if-empty rules and four callback delegates; build() copies that state into an
 * HtmlFilterImpl. Each filter call creates a fresh HtmlFilterContext, which scans the input with a
 * character state machine and hands every finished tag to filterElement for attribute parsing, URL
 * and CSS checks. It keeps a stack of open elements so that end tags come out balanced. Output is
 * streamed in pieces to a FilteredDelegate; comment bodies and everything inside script or style
 * tags are dropped.
 */
package com.zenmemex.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * HTML 清洗过滤
 *
 */
public class HtmlFilterBuilder {
	/**
	 * Consulted only for start tags that passed the element and attribute checks, with the element
	 * name as written and the surviving attributes keyed by lower-cased name. That same map is
	 * then written out, so entries the delegate puts, changes or removes change the output.
	 */
	public static interface ElementFilterDelegate {
		// 若返回false，不输出该Element元素的标签
		boolean filterElement(String name, Map<String, String> attributes);
	}
	/**
	 * Gets the element name, the attribute name ("style" for CSS url() values) and an address
	 * already percent-encoded by validateUrl. The return value is encoded again; null or an empty
	 * string drops the address.
	 */
	public static interface ImageFilterDelegate {
		String filterImage(String element, String attribute, String src);
	}
	/**
	 * Gets the element and attribute names and an already encoded link address. For href-like
	 * attributes a null return drops the attribute; for archive and profile lists it drops that
	 * one entry. Any other result is encoded again with validateUrl.
	 */
	public static interface HrefFilterDelegate {
		String filterHref(String element, String attribute, String href);
	}
	/**
	 * Pieces arrive in document order; joining them all gives the filtered HTML.
	 */
	public static interface FilteredDelegate {
		// text中已对>、<、和不符合规范的元素进行了转义。
		void filtered(String text);
	}
	
	/**
	 * One rule for one attribute name. allowed=false records an explicit ban on an element, which
	 * still counts as a match and so blocks the global fallback in filterElement. patterns null or
	 * empty means any processed value passes; otherwise the processed value must fully match one
	 * pattern.
	 */
	private static class AttributePolicy {
		String name;
		boolean allowed;
		Pattern[] patterns;
		
		public AttributePolicy() {
		}
		public AttributePolicy(final String name, final boolean allowed, final Pattern[] patterns) {
			this.name = name;
			this.allowed = allowed;
			this.patterns = patterns;
		}
		/**
		 * Copies the array so edits to either policy's array stay separate; the Pattern instances
		 * are immutable and are shared.
		 */
		public AttributePolicy(final AttributePolicy ap) {
			name = ap.name;
			allowed = ap.allowed;
			if (ap.patterns != null) {
				patterns = new Pattern[ap.patterns.length];
				System.arraycopy(ap.patterns, 0, patterns, 0, patterns.length);
			}
		}
	}
	/**
	 * All attribute rules for one element, found by case-insensitive name; addPoliciesOnElements
	 * keeps at most one such entry per name.
	 */
	private static class ElementAttributePolicy {
		String name;
		List<AttributePolicy> attributePolicies;
		
		public ElementAttributePolicy() {
		}
		public ElementAttributePolicy(final String name, final List<AttributePolicy> attributePolicies) {
			this.name = name;
			this.attributePolicies = attributePolicies;
		}
		/**
		 * Deep copy: each AttributePolicy is copied, so a built filter does not see later changes
		 * made to these rules through the builder.
		 */
		public ElementAttributePolicy(final ElementAttributePolicy eap) {
			name = eap.name;
			if (eap.attributePolicies != null) {
				attributePolicies = new ArrayList<AttributePolicy>();
				for (AttributePolicy ap : eap.attributePolicies)
					attributePolicies.add(new AttributePolicy(ap));
			}
		}
	}
	
	private FilteredDelegate filteredDelegate;
	private ImageFilterDelegate imageFilterDelegate;
	private HrefFilterDelegate hrefFilterDelegate;
	private ElementFilterDelegate elementFilterDelegate;
	
	/**
	 * Element names kept once each, compared ignoring case; the spelling first added is the one
	 * stored. filterElement matches start tags against these and end tags against '/' plus these.
	 */
	private final ArrayList<String> allowedElements = new ArrayList<String>();
	/**
	 * Element-specific rules, tried before globalAttributePolicies for an attribute of the same
	 * name.
	 */
	private final ArrayList<ElementAttributePolicy> elementAttributePolicies = new ArrayList<ElementAttributePolicy>();
	private final ArrayList<AttributePolicy> globalAttributePolicies = new ArrayList<AttributePolicy>();
	
	// 非http:、https:开头的图片地址（URL转义后）必须符合这些正则之一。
	private final ArrayList<Pattern> allowedImages = new ArrayList<Pattern>();
	// 非http:、https:、ftp:、mailto:、tel:开头的链接地址（URL转义后）必须符合这些正则之一。
	private final ArrayList<Pattern> allowedHrefs = new ArrayList<Pattern>();
	
	/**
	 * Element name to required attribute names; a null array means the element needs at least one
	 * surviving attribute. Keys are stored as given, but filterElement compares them to the tag
	 * ignoring case and stops at the first match.
	 */
	private final HashMap<String,String[]> skipElementsIfEmptyAttributes = new HashMap<String, String[]>();
	
	
	public HtmlFilterBuilder() {
	}
	
	/**
	 * Used by build() to snapshot the builder. Element and attribute policies are copied deeply;
	 * the pattern lists copy references to immutable Patterns, and the skip map shares its String
	 * arrays with this builder.
	 */
	public HtmlFilterBuilder(final HtmlFilterBuilder builder) {
		filteredDelegate = builder.filteredDelegate;
		imageFilterDelegate = builder.imageFilterDelegate;
		hrefFilterDelegate = builder.hrefFilterDelegate;
		elementFilterDelegate = builder.elementFilterDelegate;
		
		allowedElements.addAll(builder.allowedElements);
		for (ElementAttributePolicy ap : builder.elementAttributePolicies)
			elementAttributePolicies.add(new ElementAttributePolicy(ap));
		for (AttributePolicy ap : builder.globalAttributePolicies)
			globalAttributePolicies.add(new AttributePolicy(ap));
		
		allowedImages.addAll(builder.allowedImages);
		allowedHrefs.addAll(builder.allowedHrefs);
		skipElementsIfEmptyAttributes.putAll(builder.skipElementsIfEmptyAttributes);
	}
	
	public FilteredDelegate getFilteredDelegate() {
		return filteredDelegate;
	}

	public void setFilteredDelegate(FilteredDelegate filteredDelegate) {
		this.filteredDelegate = filteredDelegate;
	}

	public ImageFilterDelegate getImageFilterDelegate() {
		return imageFilterDelegate;
	}

	public void setImageFilterDelegate(ImageFilterDelegate imageFilterDelegate) {
		this.imageFilterDelegate = imageFilterDelegate;
	}

	public HrefFilterDelegate getHrefFilterDelegate() {
		return hrefFilterDelegate;
	}

	public void setHrefFilterDelegate(HrefFilterDelegate hrefFilterDelegate) {
		this.hrefFilterDelegate = hrefFilterDelegate;
	}

	public ElementFilterDelegate getElementFilterDelegate() {
		return elementFilterDelegate;
	}

	public void setElementFilterDelegate(ElementFilterDelegate elementFilterDelegate) {
		this.elementFilterDelegate = elementFilterDelegate;
	}

	/**
	 * Linear case-insensitive scan per name, so adding "DIV" after "div" changes nothing.
	 */
	public void allowElements(final String...elements) {
		for (final String element : elements) {
			boolean found = false;
			for (final String allowedElement : allowedElements) {
				if (element.compareToIgnoreCase(allowedElement) == 0) {
					found = true;
					break;
				}
			}
			if (!found)
				allowedElements.add(element);
		}
	}
	
	/**
	 * Removes the names from the allowed list and also drops their element-specific attribute
	 * rules, so re-allowing an element later starts with only the global rules. Global rules and
	 * skip rules are left alone. Each list is replaced only when something was removed.
	 */
	public void disallowElements(final String...elements) {
		final ArrayList<String> newlist = new ArrayList<String>();
		for (final String allowedElement : allowedElements) {
			boolean matched = false;
			for (final String element : elements) {
				if (allowedElement.compareToIgnoreCase(element) == 0) {
					matched = true;
					break;
				}
			}
			if (!matched)
				newlist.add(allowedElement);
		}
		if (newlist.size() < allowedElements.size()) {
			allowedElements.clear();
			allowedElements.addAll(newlist);
		}
		
		final ArrayList<ElementAttributePolicy> policies = new ArrayList<ElementAttributePolicy>();
		for (final ElementAttributePolicy elementAttributePolicy : elementAttributePolicies) {
			boolean matched = false;
			for (final String element : elements) {
				if (elementAttributePolicy.name.compareToIgnoreCase(element) == 0) {
					matched = true;
					break;
				}
			}
			if (!matched)
				policies.add(elementAttributePolicy);
		}
		if (policies.size() < elementAttributePolicies.size()) {
			elementAttributePolicies.clear();
			elementAttributePolicies.addAll(policies);
		}
	}
		
	
	/**
	 * Returns a new list without the rules whose names match any given attribute ignoring case;
	 * the passed list is not changed.
	 */
	private List<AttributePolicy> removePolicies(final List<AttributePolicy> attributePolicies, final String...attributes) {
		final ArrayList<AttributePolicy> policies = new ArrayList<AttributePolicy>();
		for (final AttributePolicy attributePolicy : attributePolicies) {
			boolean matched = false;
			for (final String attribute : attributes) {
				if (attributePolicy.name.compareToIgnoreCase(attribute) == 0) {
					matched = true;
					break;
				}
			}
			if (!matched)
				policies.add(attributePolicy);
		}
		return policies;
	}
	
	public void allowAttributesGlobally(final String...attributes) {
		allowAttributesGlobally((Pattern[])null, attributes);
	}
	
	public void allowAttributesGlobally(final Pattern valuePatterns, final String...attributes) {
		allowAttributesGlobally(new Pattern[] {valuePatterns}, attributes);
	}
	/**
	 * Creates or updates one global rule per name, replacing any earlier patterns, then strips
	 * same-named rules from every element so the global rule applies everywhere. Order matters:
	 * element rules added after this call are tried first again for their elements.
	 */
	public void allowAttributesGlobally(final Pattern[] valuePatterns, final String...attributes) {
		for (final String attribute : attributes) {
			AttributePolicy policy = null;
			for (final AttributePolicy attributePolicy : globalAttributePolicies) {
				if (attribute.compareToIgnoreCase(attributePolicy.name) == 0) {
					policy = attributePolicy;
					break;
				}
			}
			if (policy == null) {
				policy = new AttributePolicy();
				globalAttributePolicies.add(policy);
			}
			policy.name = attribute;
			policy.allowed = true;
			policy.patterns = valuePatterns;
		}
		
		for (final ElementAttributePolicy elementAttributePolicy : elementAttributePolicies) {
			elementAttributePolicy.attributePolicies = removePolicies(elementAttributePolicy.attributePolicies, attributes);
		}
	}
	
	/**
	 * Removes the named rules globally and from every element, so afterwards those attributes
	 * match no rule and filterAttribute drops them.
	 */
	public void disallowAttributesGlobally(final String...attributes) {
		List<AttributePolicy> policies = removePolicies(globalAttributePolicies, attributes);
		if (policies.size() < globalAttributePolicies.size()) {
			globalAttributePolicies.clear();
			globalAttributePolicies.addAll(policies);
		}
		for (final ElementAttributePolicy elementAttributePolicy : elementAttributePolicies) {
			elementAttributePolicy.attributePolicies = removePolicies(elementAttributePolicy.attributePolicies, attributes);
		}
	}
	
	/**
	 * Shared worker for the allow and disallow overloads. Allowing attributes on an element with
	 * no entry yet creates the entry and also adds the element to allowedElements; that is how
	 * defaultBuilder allows col and colgroup without listing them. Disallowing on an element
	 * without an entry does nothing, so the global rule for that attribute still applies there.
	 */
	private void addPoliciesOnElements(final String[] attributes, final boolean allowed, final Pattern[] valuePatterns, final String...elements) {
		for (final String element : elements) {
			List<AttributePolicy> attributePolicies = null;
			for (final ElementAttributePolicy elementAttributePolicy : elementAttributePolicies) {
				if (element.compareToIgnoreCase(elementAttributePolicy.name) == 0) {
					attributePolicies = elementAttributePolicy.attributePolicies;
					break;
				}
			}
			if (attributePolicies == null) {
				if (!allowed)
					continue;
				allowElements(element);
				attributePolicies = new ArrayList<AttributePolicy>();
				final ElementAttributePolicy elementAttributePolicy = new ElementAttributePolicy();
				elementAttributePolicy.name = element;
				elementAttributePolicy.attributePolicies = attributePolicies;
				elementAttributePolicies.add(elementAttributePolicy);
			}
			
			// An existing rule of the same name is updated in place, so the last call decides
			// allowed and patterns; rules for other attributes on the element are kept.
			for (final String attribute : attributes) {
				AttributePolicy policy = null;
				for (final AttributePolicy attributePolicy : attributePolicies) {
					if (attribute.compareToIgnoreCase(attributePolicy.name) == 0) {
						policy = attributePolicy;
						break;
					}
				}
				if (policy == null) {
					policy = new AttributePolicy();
					attributePolicies.add(policy);
				}
				policy.name = attribute;
				policy.allowed = allowed;
				policy.patterns = valuePatterns;
			}
		}
	}
	
	/**
	 * Each allow overload ends in addPoliciesOnElements with allowed=true; a single Pattern is
	 * wrapped in a one-element array.
	 */
	public void allowAttributeOnElements(final String attribute, final String...elements) {
		allowAttributesOnElements((Pattern[])null, new String[]{attribute}, elements);
	}
	public void allowAttributeOnElements(final Pattern valuePatterns, final String attribute, final String...elements) {
		allowAttributesOnElements(new Pattern[]{valuePatterns}, new String[]{attribute}, elements);
	}
	public void allowAttributeOnElements(final Pattern[] valuePatterns, final String attribute, final String...elements) {
		allowAttributesOnElements(valuePatterns, new String[]{attribute}, elements);
	}
	public void allowAttributesOnElements(final String[] attributes, final String...elements) {
		allowAttributesOnElements((Pattern[])null, attributes, elements);
	}
	public void allowAttributesOnElements(final Pattern valuePatterns, final String[] attributes, final String...elements) {
		allowAttributesOnElements(new Pattern[]{valuePatterns}, attributes, elements);
	}
	public void allowAttributesOnElements(final Pattern[] valuePatterns, final String[] attributes, final String...elements) {
		addPoliciesOnElements(attributes, true, valuePatterns, elements);
	}
	
	/**
	 * Bans are stored with null patterns, since a banned attribute is never value-checked.
	 */
	public void disallowAttributeOnElements(final String attribute, final String...elements) {
		disallowAttributesOnElements(new String[]{attribute}, elements);
	}
	public void disallowAttributesOnElements(final String[] attributes, final String...elements) {
		addPoliciesOnElements(attributes, false, null, elements);
	}
	
	/**
	 * 如果元素没有任何保留的属性，则不输出 elements（不包括内部的Element元素）；<br>
	 */
	public void skipElementsIfEmptyAttributes(final String...elements) {
		// A null attribute list makes filterElement drop the tag when no attribute at all survived
		// filtering.
		skipElementsIfEmptyAttributes(null, elements);
	}
	/**
	 * 如果 attributes 指定的属性值都为空，则不输出 elements（不包括内部的Element元素）；<br>
	 */
	public void skipElementsIfEmptyAttributes(final String[] attributes, final String...elements) {
		// A later call for the same key replaces the earlier list; the caller's array is stored
		// without copying. At filtering time only the start tag is skipped; the element's text
		// still comes through.
		for (final String element : elements) {
			skipElementsIfEmptyAttributes.put(element, attributes);
		}
	}
	
	/**
	 * 增加允许的图片地址正则（与URL转义后的值整体匹配），null 将被忽略。
	 * */
	public void allowImages(final Pattern... patterns) {
		for (Pattern pattern : patterns) {
			if (pattern != null)
				allowedImages.add(pattern);
		}
	}
	/**
	 * 增加允许的链接地址正则（与URL转义后的值整体匹配），null 将被忽略。
	 * */
	public void allowHrefs(final Pattern... patterns) {
		for (Pattern pattern : patterns) {
			if (pattern != null)
				allowedHrefs.add(pattern);
		}
	}
	
	/**
	 * Passes a fresh copy so the filter owns its lists, because HtmlFilterImpl keeps the copy's
	 * collections without copying them again.
	 */
	public HtmlFilter build() {
		return new HtmlFilterImpl(new HtmlFilterBuilder(this));
	}
	
	
	/**
	 * Filtering never changes this configuration; each filter call builds its own
	 * HtmlFilterContext, so one instance can run many inputs without carrying parser state between
	 * them.
	 */
	public static final class HtmlFilterImpl implements HtmlFilter {
		private final FilteredDelegate filteredDelegate;
		private final ImageFilterDelegate imageFilterDelegate;
		private final HrefFilterDelegate hrefFilterDelegate;
		private final ElementFilterDelegate elementFilterDelegate;
		
		private final ArrayList<String> allowedElements;
		private final ArrayList<ElementAttributePolicy> elementAttributePolicies;
		private final ArrayList<AttributePolicy> globalAttributePolicies;
		
		private final ArrayList<Pattern> allowedImages;
		private final ArrayList<Pattern> allowedHrefs;
		
		private final boolean allowComment = false;
		private final HashMap<String,String[]> skipElementsIfEmptyAttributes;
		
		/**
		 * Takes the builder's collections by reference, which is why build() hands it a throwaway
		 * copy.
		 */
		private HtmlFilterImpl(final HtmlFilterBuilder builder) {
			filteredDelegate = builder.filteredDelegate;
			imageFilterDelegate = builder.imageFilterDelegate;
			hrefFilterDelegate = builder.hrefFilterDelegate;
			elementFilterDelegate = builder.elementFilterDelegate;
			
			allowedElements = builder.allowedElements;
			elementAttributePolicies = builder.elementAttributePolicies;
			globalAttributePolicies = builder.globalAttributePolicies;
			
			allowedImages = builder.allowedImages;
			allowedHrefs = builder.allowedHrefs;
			
			skipElementsIfEmptyAttributes = builder.skipElementsIfEmptyAttributes;
		}
		
		/**
		 * Scanner states: INTEXT for text, SEENLT right after '<', SEENLTBANG after "<!" or "<?",
		 * SEENLTBANGDASH after "<!-", INTAG while reading a tag name, INTAGATTR for the rest of a
		 * tag, and three INCOMMENT states that track how many dashes were just seen toward "-->".
		 */
		private static enum HTMLSTATE {
			INTEXT, SEENLT, SEENLTBANG, SEENLTBANGDASH, INTAG, INTAGATTR, INCOMMENT, INCOMMENTSEENDASH, INCOMMENTSEENDASHDASH
		}
		
		/**
		 * One parsed token of a tag. Slot 0 of the attributes list holds the element name; deleted
		 * marks dropped entries without shifting later indexes.
		 */
		private static class Attribute {
			String name;
			String value;
			boolean deleted;
		}
		
		private static boolean startsWith(final String value, final String prefix) {
			int i = 0;
			int vlen = value.length();
			int plen = prefix.length();
			if (vlen <= 0 || plen <= 0) {
				return false;
			}
				
			for (; i < vlen; i++) {
				final char ch = value.charAt(i);
				if (ch != '\t' && ch != '\r' && ch != '\n' && ch != ' ')
					break;
			}
			if (i >= vlen)
				return false;
			
			return value.substring(i, i + plen > vlen ? vlen : i + plen).compareToIgnoreCase(prefix) == 0;
		}
		
		/**
		 * Rejects empty names and any name holding a space, quote, '>', '/', '=', a control
		 * character (tab included) or DEL, since surviving names are written back into the rebuilt
		 * tag.
		 */
		private static boolean isValidAttributeName(final String s) {
			int i = 0;
			int length = s.length();
			if (length == 0)
				return false;
			
			for (; i < length; i++) {
				final char ch = s.charAt(i);
				if (ch == ' ' || ch == '"' || ch == '\'' || ch == '>' || ch == '/' || ch == '=' || ch < 32 || ch == 127)
					return false;
			}
			return true;
		}
		
		/**
		 * Expects a value already percent-encoded by validateUrl. http: and https: pass at once;
		 * anything else, such as the relative "/rs/aaa.gif" used in main, needs a whole-value
		 * match with a pattern from allowImages.
		 */
		private boolean isAllowedImage(final String value) {
			if (startsWith(value, "http:") || startsWith(value, "https:"))
				return true;
			for (final Pattern pattern : allowedImages) {
				if (pattern != null && pattern.matcher(value).matches())
					return true;
			}
			return false;
		}
		
		/**
		 * Same scheme test for links with five accepted prefixes; other values, including relative
		 * paths and fragments, need a whole-value match with an allowHrefs pattern.
		 */
		private boolean isAllowedHref(final String value) {
			if (startsWith(value, "http:") || startsWith(value, "https:") || startsWith(value, "ftp:") 
					|| startsWith(value, "mailto:") || startsWith(value, "tel:"))
				return true;
			for (final Pattern pattern : allowedHrefs) {
				if (pattern != null && pattern.matcher(value).matches())
					return true;
			}
			return false;
		}
		
		/**
		 * Default set of characters to encode: brackets, quotes, backtick, '=', space, comma and
		 * backslash.
		 */
		private static String validateUrl(final String s) {
			return validateUrl(s, "()<>[]{}\"'`= ,\\");
		}
		/**
		 * Trims, then replaces control characters, non-ASCII characters and characters in spec
		 * with their UTF-8 bytes as lower-case %xx, keeping everything else; for example "a b(c"
		 * becomes "a%20b%28c". '%' itself is kept, so an existing escape passes unchanged. Null
		 * input gives an empty string.
		 */
		private static String validateUrl(String s, final String spec) {
			StringBuilder sb = new StringBuilder();
			if (s != null) {
				s = s.trim();
				final int length = s.length();
				for (int i=0; i<length; i++) {
					final char ch = s.charAt(i);
					// 控制字符、非ASCII字符及spec中的字符按UTF-8进行百分号编码
					if (ch <= 31 || ch >= 127 || spec.indexOf(ch) >= 0) {
						// Java platforms must support UTF-8, so this catch is not reached in
						// practice; a character such as 'é' yields two escapes, "%c3%a9".
						try {
							final byte[] b = new StringBuilder().append(ch).toString().getBytes("UTF-8");
							sb.append(bytesToHexString(b));
						} catch (UnsupportedEncodingException e) {}
					} else
						sb.append(ch);
				}
			}
			
			return sb.toString();
		}
		
		private static String bytesToHexString(byte[] b) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Masking turns a negative byte into 0 to 255, e.g. -61 becomes 195, written "c3";
				// single digits get a leading zero, so 9 gives "%09".
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1)
					hex = '0' + hex;
				sb.append('%').append(hex);
			}
			return sb.toString();
		}
		
		/**
		 * A null input gives "". '&' is escaped only when amp is true. Other control characters
		 * become numeric references, so a tab becomes "&#9;".
		 */
		private static String htmlEscape(final String s, final boolean amp) {
			if (s == null)
				return "";
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '"')
					sb.append("&quot;");
				else if (ch == '<')
					sb.append("&lt;");
				else if (ch == '>')
					sb.append("&gt;");
				else if (ch == '\'')
					sb.append("&#39;");
				else if (ch == '`')
					sb.append("&#96;");
				else if (ch == '&' && amp)
					sb.append("&amp;");
				else if (ch < 32 || ch == 127)
					sb.append("&#").append(Integer.toString(ch)).append(';');
				else
					sb.append(ch);
			}
			return sb.toString();
		}
		
		/**
		 * Decodes decimal and hex references and the names lt, gt, amp, quot, apos and nbsp,
		 * case-insensitively, with or without ';'. Names match by prefix, so "&ltx" gives "<x".
		 * Numbers are cut to a 16-bit char: "&#60;" and "&#x3C;" give '<', "&#65601;" gives 'A',
		 * and a reference that comes to zero is dropped. Anything else is left as written.
		 */
		private static String htmlUnescape(final String p) {
			if (p == null)
				return "";
			StringBuilder q = new StringBuilder();
			int i = 0;
			int len = p.length();
			char ch;
			long c;
			while (i < len) {
				ch = p.charAt(i);
				// A '&' as the last character falls to the plain-copy branch below.
				if (ch == '&' && i + 1 < len) {
					if (p.charAt(i+1) == '#') {
						if (i + 2 >= len) {
							q.append("&#");
							i += 2;
						} else {
							ch = p.charAt(i+2);
							if (ch >= '0' && ch <= '9') {
								c = ch - '0';
								// Digits build c in decimal until a non-digit; for "&#65x" the
								// loop stops at 'x' with c = 65, so 'A' is written and 'x' is
								// copied later as text.
								for (i += 3; i < len && (ch = p.charAt(i)) >= '0' && ch <= '9'; c += ch - '0') {
									i++;
									c *= 10L;
								}
								c = (char)c;
								if (c != 0)
									q.append((char)c);
								// ch still holds the character that ended the scan; a ';' there is
								// consumed, while at end of input ch is the last digit and nothing
								// is skipped.
								if (ch == ';')
									i++;
							} else if (ch == 'x') {
								if (i + 3 >= len) {
									q.append("&#x");
									i += 3;
								} else {
									ch = p.charAt(i+3);
									if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F') {
										if (ch >= 'a' && ch <= 'f') {
											c = ch - 'a' + 10L;
										} else if (ch >= 'A' && ch <= 'F') {
											c = ch - 'A' + 10L;
										} else {
											c = ch - '0';
										}
										
										for (i += 4; i < len && ((ch = p.charAt(i)) >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f'
												                   || ch >= 'A' && ch <= 'F'); ) {
											i++;
											if (ch >= 'a' && ch <= 'f') {
												c = c * 16L + (ch - 'a' + 10);
											}
											else if (ch >= 'A' && ch <= 'F') {
												c = c * 16L + (ch - 'A' + 10);
											}
											else {
												c = c * 16L + (ch - '0');
											}
										}
										c = (char)c;
										if (c != 0)
											q.append((char)c);
										if (ch == ';')
											i++;
									} else {
										q.append("&#x");
										i += 3;
									}
								}
							} else {
								q.append("&#");
								i += 2;
							}
						}
					} else {
						// Gathers the run of letters and digits after '&' and matches its
						// lower-cased form by prefix; each i step counts the '&' plus the name
						// length. An unknown name such as "&copy;" writes only '&' and leaves
						// "copy;" to be copied as text, so it is kept as written.
						StringBuilder sb = new StringBuilder();
						for (int j = i + 1; j < len && (((ch = p.charAt(j)) >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')); j++)
							sb.append(ch);
						if (sb.length() <= 0) {
							q.append('&');
							i++;
						} else {
							boolean matched = true;
							String s = sb.toString().toLowerCase();
							if (s.startsWith("lt")) {
								q.append('<');
								i += 3;
							} else if (s.startsWith("gt")) {
								q.append('>');
								i += 3;
							} else if (s.startsWith("amp")) {
								q.append('&');
								i += 4;
							} else if (s.startsWith("quot")) {
								q.append('"');
								i += 5;
							} else if (s.startsWith("apos")) {
								q.append('\'');
								i += 5;
							} else if (s.startsWith("nbsp")) {
								q.append('\u00A0');
								i += 5;
							} else {
								matched = false;
								q.append('&');
								i++;
							}
							if (matched && i < len && p.charAt(i) == ';')
								i++;
						}
					}
				} else {
					q.append(ch);
					i++;
				}
			}
			
			return q.toString();
		}
		
		/**
		 * Elements with no end tag: they are written with " /", never pushed on tagStack, and an
		 * end tag for one is dropped.
		 */
		private static final String[] voidElements = {
				
				"BR", "HR", "IMG", "INPUT", "LINK", "META", "AREA", "BASE",
				"COL", "COMMAND", "EMBED", "KEYGEN", "PARAM", "SOURCE", "TRACK", "WBR"

		};
		/**
		 * Elements whose end tag may be left out. Opening one closes an earlier open one of the
		 * same name if only such elements lie above it, and their end tags are not written when
		 * they close in the middle of a run.
		 */
		private static final String[] endOptionalElements = {
				"HTML", "BODY", "COLGROUP", "THEAD", "TR", "TBODY", "TD", "P", "DT", "DD", "LI", "OPTION", "TFOOT"
		};
		/**
		 * An end tag for one of these is written even when no matching start tag is open.
		 */
		private static final String[] startOptionalElements = {
				"HTML", "HEAD", "BODY", "TBODY"
		};
		
		/**
		 * One entry of the open-element stack in HtmlFilterContext: the tag as written in the
		 * source, and whether it may lack an end tag.
		 */
		private static class ElementTagInfo {
			String tag;
			boolean endOptional;
			boolean startOptional;
		}
		
		private static boolean isVoidElement(final String element) {
			for (final String s : voidElements) {
				if (element.compareToIgnoreCase(s) == 0)
					return true;
			}
			return false;
		}
		private static boolean isEndOptionalElement(final String element) {
			for (final String s : endOptionalElements) {
				if (element.compareToIgnoreCase(s) == 0)
					return true;
			}
			return false;
		}
		private static boolean isStartOptionalElement(final String element) {
			for (final String s : startOptionalElements) {
				if (element.compareToIgnoreCase(s) == 0)
					return true;
			}
			return false;
		}
		
		/**
		 * A fresh context per call keeps parser state, including the open-element stack, from
		 * leaking between inputs.
		 */
		@Override
		public String filter(final String html) {
			HtmlFilterContext context = new HtmlFilterContext();
			return context.filter(html);
		}
		
		/**
		 * Writes to the given delegate and ignores any delegate set on the builder.
		 */
		public void filter(final String html, final FilteredDelegate filteredDelegate) {
			HtmlFilterContext context = new HtmlFilterContext();
			context.filter(html, filteredDelegate);
		}
		
		/**
		 * Per-call state: scanner state, script and style nesting counts, the raw tag buffer with
		 * its parse position, the current tag's name and tokens, and the stack of open elements
		 * already written.
		 */
		private class HtmlFilterContext {
			private HTMLSTATE htmlState;
			private int inStyle;
			private int inScript;
			private final StringBuilder tagBuf = new StringBuilder();
			private int tagBufPos;
			private String elementTag;
			private final ArrayList<Attribute> attributes = new ArrayList<Attribute>();
			
			/**
			 * Caps a tag at 2048 buffered characters; characters past the cap are discarded until
			 * the closing '>'.
			 */
			private void addTagBuf(final char ch) {
				if (tagBuf.length() >= 2048)
					return;
				tagBuf.append(ch);
			}
			
			/**
			 * elementTag keeps a leading '/' for end tags, so isElement("/SCRIPT") matches
			 * "</script>".
			 */
			private boolean isElement(final String element) {
				return elementTag.compareToIgnoreCase(element) == 0;
			}
			private boolean isAttribute(final Attribute attribute, final String name) {
				return attribute.name.compareToIgnoreCase(name) == 0;
			}
			/**
			 * Marks earlier tokens of the same name deleted, then appends, so the new value wins.
			 */
			private void addAttribute(final String name, final String value) {
				removeAttribute(name);
				Attribute attribute = new Attribute();
				attribute.name = name;
				attribute.value = value;
				attributes.add(attribute);
			}
			/**
			 * Starts at 1 so slot 0, the element name, is never marked; the count is read once,
			 * before any append.
			 */
			private void removeAttribute(final String attr) {
				for (int count=attributes.size(),i=1; i<count; i++) {
					Attribute attribute = attributes.get(i);
					if (!attribute.deleted && isAttribute(attribute, attr))
						attribute.deleted = true;
				}
			}
			
			/**
			 * With no delegate set on the builder, pieces collect into sb and are returned. When
			 * one is set, output goes only to it and this method returns an empty string.
			 */
			public String filter(final String html) {
				final StringBuilder sb = new StringBuilder();
				FilteredDelegate delegate = filteredDelegate;
				if (delegate == null) {
					delegate = new FilteredDelegate() {
						
						@Override
						public void filtered(final String text) {
							sb.append(text);
						}
					};
				}
				
				filter(html, delegate);
				return sb.toString();
			}
			
			/**
			 * start is the first input index not yet written or consumed; pending text is flushed
			 * when a '<' starts a possible tag, on a stray '>', and at the end. The nesting
			 * counters and buffer are reset here, and tagStack is emptied by the final
			 * closeElements.
			 */
			public void filter(final String html, final FilteredDelegate filteredDelegate) {
				htmlState = HTMLSTATE.INTEXT;
				inStyle = 0;
				inScript = 0;
				tagBuf.setLength(0);
				int start = 0;
				int len = html.length();
				char ch;
				for (int pos = 0; pos < len; pos++) {
					ch = html.charAt(pos);
					switch (htmlState) {
					case INTEXT:
						// A stray '>' in text is written as "&gt;". Inside script or style nothing
						// is written, but start still moves on, so the skipped text is never
						// emitted later.
						if (ch == '>') {
							if (inStyle == 0 && inScript == 0) {
								if (start < pos)
									filteredDelegate.filtered(html.substring(start, pos));
								filteredDelegate.filtered("&gt;");
							}
							start = pos + 1;
						}
						if (ch != '<')
							break;
						
						// start moves past the '<', so the raw '<' is never copied: either
						// filterElement rebuilds the tag or the text is written with "&lt;".
						if (inStyle == 0 && inScript == 0 && start < pos)
							filteredDelegate.filtered(html.substring(start, pos));
						start = pos + 1;
						htmlState = HTMLSTATE.SEENLT;
						tagBuf.setLength(0);
						break;
					case SEENLT:
						// "<>" is written as "&lt;&gt;".
						if (ch == '>') {
							if (inStyle == 0 && inScript == 0)
								filteredDelegate.filtered("&lt;&gt;");
							start = pos + 1;
							htmlState = HTMLSTATE.INTEXT;
						} else if (ch == '!' || ch == '?') {
							htmlState = HTMLSTATE.SEENLTBANG;
							addTagBuf(ch);
						} else if (ch == '/' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
							htmlState = HTMLSTATE.INTAG;
							addTagBuf(ch);
						} else {
							if (inStyle == 0 && inScript == 0)
								filteredDelegate.filtered("&lt;");
							pos--;
							htmlState = HTMLSTATE.INTEXT;
						}
						break;
					case INTAG:
						if (ch == '>') {
							filterElement(filteredDelegate);
							start = pos + 1;
							htmlState = HTMLSTATE.INTEXT;
							tagBuf.setLength(0);
						} else if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
							addTagBuf(ch);
						} else if (ch >= '/') {
							addTagBuf(' ');
							htmlState = HTMLSTATE.INTAGATTR;
						} else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
							addTagBuf(ch);
							htmlState = HTMLSTATE.INTAGATTR;
						} else {
							if (inStyle == 0 && inScript == 0) {
								filteredDelegate.filtered("&lt;");
								if (start < pos)
									filteredDelegate.filtered(html.substring(start, pos));
							}
							pos--;
							start = pos + 1;
							htmlState = HTMLSTATE.INTEXT;
							tagBuf.setLength(0);
						}
						break;
					case INTAGATTR:
						// Everything up to the next '>' is buffered as-is; tagBuf is cleared again
						// when the next '<' is seen.
						if (ch == '>') {
							filterElement(filteredDelegate);
							start = pos + 1;
							htmlState = HTMLSTATE.INTEXT;
						} else {
							addTagBuf(ch);
						}
						break;
					// "<!" or "<?" not followed by '-' is reread as a tag, so "<!DOCTYPE html>"
					// becomes the element "!DOCTYPE", dropped unless allowed.
					case SEENLTBANG:
						if (ch == '-') {
							addTagBuf(ch);
							htmlState = HTMLSTATE.SEENLTBANGDASH;
						} else {
							pos--;
							htmlState = HTMLSTATE.INTAG;
						}
						break;
					// Only a full "<!--" opens a comment; its text is never written because start
					// is moved past it when "-->" arrives. "<!-x" goes back to tag reading.
					case SEENLTBANGDASH:
						if (ch == '-') {
							start = pos + 1;
							htmlState = HTMLSTATE.INCOMMENT;
							tagBuf.setLength(0);
						} else {
							pos--;
							htmlState = HTMLSTATE.INTAG;
						}
						break;
					case INCOMMENT:
						if (ch == '-')
							htmlState = HTMLSTATE.INCOMMENTSEENDASH;
						break;
					case INCOMMENTSEENDASH:
						htmlState = ch == '-' ? HTMLSTATE.INCOMMENTSEENDASHDASH : HTMLSTATE.INCOMMENT;
						break;
					// Extra dashes keep this state, so "--->" also ends the comment; any other
					// character returns to the comment body.
					case INCOMMENTSEENDASHDASH:
						if (ch == '-') {
							// do nothing  
						} else if (ch == '>') {
							start = pos + 1;
							htmlState = HTMLSTATE.INTEXT;
						} else {
							htmlState = HTMLSTATE.INCOMMENT;
						}
						break;
					}
				}
				
				// At end of input only the INTEXT case writes anything, with an empty suffix, and
				// only outside script and style; an unfinished tag or comment at the end is
				// dropped.
				String adding = null; 
				switch (htmlState) {
				case INTEXT:
					adding = "";
					break;
				case INCOMMENT:
					adding = "-->";
					break;
				case INCOMMENTSEENDASH:
					adding = "->";
					break;
				case INCOMMENTSEENDASHDASH:
					adding = ">";
					break;
				default:
					break;
				}
				if (adding != null && inStyle == 0 && inScript == 0) {
					String s = (start < len ? html.substring(start, len) : "") + adding;
					switch (htmlState) {
					case INTEXT:
						filteredDelegate.filtered(s);
						break;
					default:
						break;
					}
				}
				
				// Closes all elements still on the stack, writing their end tags except for
				// end-optional ones in the middle of the run.
				closeElements(0, filteredDelegate);
			}
			
			/**
			 * This reads tagBuf in two passes. The first pass reads only the element name into
			 * slot 0 and stops. The second resumes at tagBufPos, rewrites each '<' in the rest as
			 * "&lt;", and then reads name[=value] pairs until the buffer ends.
			 */
			private void parseElement(final boolean firstStage) {
				char ch = 0;
				if (firstStage) {
					attributes.clear();
					tagBufPos = 0;
				} else {
					// After a replacement, i moves past all four characters of "&lt;", so the
					// inserted text is never scanned again.
					for (int i=tagBufPos; i < tagBuf.length(); i++) {
						if (tagBuf.charAt(i) == '<') {
							tagBuf.replace(i, i + 1, "&lt;");
							i += 3;
						}
					}
				}
				
				// Read after the '<' replacement, since that lengthens the buffer.
				int elementBufLen = tagBuf.length();
				while (tagBufPos < elementBufLen) {
					while (tagBufPos < elementBufLen) {
						ch = tagBuf.charAt(tagBufPos);
						if (ch == '\t' || ch == '\r' || ch == '\n' || ch == ' ')
							tagBufPos++;
						else
							break;
					}
					if (tagBufPos >= elementBufLen)
						break;
					
					Attribute attribute = new Attribute();
					attributes.add(attribute);
					int elementNameStart = tagBufPos;
					int elementNameLen = 0;
					// A token name runs to whitespace or '='; quotes and other characters stay in
					// the name and are judged later by isValidAttributeName.
					while (tagBufPos < elementBufLen) {
						ch = tagBuf.charAt(tagBufPos);
						if ((ch != '\t') && (ch != '\r') && (ch != '\n') && (ch != ' ') && (ch != '='))
							elementNameLen++;
						else
							break;
						tagBufPos++;
					}
					// A '/' ending the whole buffer is cut from the last name, so "input
					// disabled/" yields disabled; a lone "/" becomes an empty name and is later
					// deleted.
					if (elementNameLen > 0 && tagBufPos == elementBufLen && tagBuf.charAt(tagBufPos - 1) == '/')
						elementNameLen--;
					
					String name = tagBuf.substring(elementNameStart, elementNameStart + elementNameLen);
					// 下面循环中的代码要特别注意不要引入XSS
					attribute.name = name;
					// Spaces around '=' split the token: "a = b" gives a with a null value and
					// then a nameless token with value b, which isValidAttributeName deletes.
					// Without '=' the value stays null and the attribute is later written bare.
					if (ch == '=') {
						tagBufPos++;
						if (tagBufPos < elementBufLen)
							ch = tagBuf.charAt(tagBufPos);
						int elementValueStart, elementValueLen;
						// A quoted value runs to the same quote or the buffer end, and the closing
						// quote is skipped; unquoted values end at whitespace.
						if (tagBufPos < elementBufLen && ((ch == '"') || (ch == '\''))) {
							char quote = ch;
							tagBufPos++;
							elementValueStart = tagBufPos;
							elementValueLen = 0;
							while (tagBufPos < elementBufLen) {
								ch = tagBuf.charAt(tagBufPos);
								if (ch != quote)
									elementValueLen++;
								else
									break;
								tagBufPos++;
							}
							if (tagBufPos < elementBufLen)
								tagBufPos++;
						}
						else {
							elementValueStart = tagBufPos;
							elementValueLen = 0;
							while (tagBufPos < elementBufLen) {
								ch = tagBuf.charAt(tagBufPos);
								if ((ch != '\t') && (ch != '\r') && (ch != '\n') && (ch != ' ')) {
									elementValueLen++;
									tagBufPos++;
								}
								else
									break;
							}
						}
						attribute.value = tagBuf.substring(elementValueStart, elementValueStart + elementValueLen);
					}
					// The first stage reads just the element name so filterElement can reject tags
					// before any attribute work.
					if (firstStage)
						break;
				}
				
				if (firstStage)
					elementTag = attributes.size() > 0? attributes.get(0).name : "";
			}
			
			/**
			 * Handles one complete tag. Script and style tags only adjust nesting counts; other
			 * tags are dropped while inside them or when not allowed. For allowed start tags each
			 * token is checked against element then global rules, the survivors go to the element
			 * delegate and skip rules, closeElements updates the open-element stack, and the tag
			 * is rebuilt from parsed parts with escaped values.
			 */
			private void filterElement(FilteredDelegate filteredDelegate) {
				parseElement(true);
				if (elementTag.isEmpty())
					return;
				// Script and style tags are never written; while their counts are above zero, text
				// and all other tags are suppressed. Extra end tags cannot drive a count below
				// zero.
				if (isElement("SCRIPT")) {
					inScript++;
					return;
				}
				if (isElement("/SCRIPT")) {
					if (inScript > 0)
						inScript--;
					return;
				}
				if (isElement("STYLE")) {
					inStyle++;
					return;
				}
				if (isElement("/STYLE")) {
					if (inStyle > 0)
						inStyle--;
					return;
				}
				if (inStyle > 0 || inScript > 0)
					return;
				
				// A leading '/' marks an end tag, matched against '/' plus each allowed name.
				char ch = elementTag.charAt(0);
				boolean allowed = false;
				
				for (String allowedElement : allowedElements) {
					allowedElement = ch != '/' ? allowedElement : "/" + allowedElement;
					if (isElement(allowedElement)) {
						allowed = true;
						break;
					}
				}
				// Only the tag is dropped; text between a disallowed element's tags still reaches
				// the output.
				if (!allowed)
					return;
				
				// Attribute parsing and rule checks run only for start tags; an end tag is rebuilt
				// from its name alone.
				if (ch != '/') {
					parseElement(false);
					
					List<AttributePolicy> attributePolicies = null;
					
					for (final ElementAttributePolicy elementAttributePolicy : elementAttributePolicies) {
						if (isElement(elementAttributePolicy.name)) {
							attributePolicies = elementAttributePolicy.attributePolicies;
							break;
						}
					}
					
					// Tokens marked deleted by addAttribute are skipped, and the loop rereads the
					// size, so tokens appended during the pass are checked too. The element's own
					// rules are tried first; globals are tried only when no element rule names the
					// attribute, so an element-level ban wins over a global allow.
					for (int i=1; i<attributes.size(); i++) {
						final Attribute attribute = attributes.get(i);
						if (attribute.deleted)
							continue;
						
						if (!isValidAttributeName(attribute.name)) {
							attribute.deleted = true;
							continue;
						}
						
						final ArrayList<AttributePolicy> matched = new ArrayList<AttributePolicy>();
						allowed = filterAttribute(attribute, attributePolicies, matched);
						if (matched.isEmpty())
							allowed = filterAttribute(attribute, globalAttributePolicies, matched);
						attribute.deleted = !allowed;
					}
				}
				
				allowed = true;
				// Keys are lower-cased names, so a later duplicate overwrites an earlier one; the
				// output order follows HashMap iteration, not the source order.
				HashMap<String,String> map = new HashMap<String, String>();
				if (ch != '/') {
					for (int i=1; i<attributes.size(); i++) {
						final Attribute attribute = attributes.get(i);
						if (attribute.deleted)
							continue;
						map.put(attribute.name.toLowerCase(), attribute.value);
					}
					// End tags reach neither this delegate nor the skip rules.
					if (elementFilterDelegate != null)
						allowed = elementFilterDelegate.filterElement(elementTag, map);

					if (allowed) {
						// Skip-rule attribute names are looked up in the lower-cased map, so they
						// must be given in lower case. With defaultBuilder, "<img alt=x>" is
						// dropped because no non-blank src survived, and a bare "<span>" is
						// dropped because no attribute survived.
						for (final Map.Entry<String, String[]> entry : skipElementsIfEmptyAttributes.entrySet()) {
							String name = entry.getKey();
							String[] attrs = entry.getValue();
							if (isElement(name)) {
								if (attrs != null && attrs.length > 0) {
									boolean have = false;
									for (final String attr : attrs) {
										if (attr == null || attr.isEmpty())
											continue;
										final String value = map.get(attr);
										if (value != null && !value.trim().isEmpty()) {
											have = true;
											break;
										}
									}
									if (!have)
										allowed = false;
								} else if (map.isEmpty())
									allowed = false;
								// Only the first rule whose element name matches is applied.
								break;
							}
						}
					}
				}
				
				// closeElements both updates tagStack and tells whether this tag is written; for
				// an end tag that closed an open element it has already written the end tag, so
				// false comes back.
				if (allowed)
					allowed = closeElements(filteredDelegate);
				
				if (allowed) {
					// Names of "<!" and "<?" tags keep their case; other element and attribute
					// names are lower-cased.
					boolean tolower = ch != '?' && ch != '!';
					filteredDelegate.filtered("<" + (tolower ? elementTag.toLowerCase() : elementTag));
					for (Map.Entry<String, String> entry : map.entrySet()) {
						String name = entry.getKey();
						String value = entry.getValue();
						filteredDelegate.filtered(" " + htmlEscape(tolower ? name.toLowerCase() : name, false));
						// Null or empty values are written as bare names, e.g. nowrap.
						if (value == null || value.isEmpty())
							continue;
						// Values were unescaped before the checks, so '&' is escaped again along
						// with quotes, '<', '>' and backtick.
						filteredDelegate.filtered("=\"" + htmlEscape(value, true) + "\"");
					}
					// Void elements get " /", so "<BR>" becomes "<br />".
					if (isVoidElement(elementTag)) {
						filteredDelegate.filtered(" /");  
					}
					filteredDelegate.filtered(">");
				}
			}
			
			/**
			 * Returns true to keep the attribute and may replace attribute.value with the
			 * processed value that is written out. Each rule with a matching name is added to
			 * matched, even a ban, and the first allowing rule decides. Values are unescaped first
			 * and, for URL-like attributes, encoded by validateUrl; patterns are matched against
			 * that processed value.
			 */
			private boolean filterAttribute(final Attribute attribute, final List<AttributePolicy> attributePolicies, 
					final List<AttributePolicy> matched) {
				boolean allowed = false;
				if (attributePolicies == null)
					return allowed;
				
				for (final AttributePolicy attributePolicy : attributePolicies) {
					if (isAttribute(attribute, attributePolicy.name)) {
						matched.add(attributePolicy);
						if (!attributePolicy.allowed)
							continue;
						
						// A style value is replaced by filterStyle's rebuilt declarations; an
						// empty or null value, or a result with no declarations left, drops the
						// attribute.
						if (isAttribute(attribute, "style")) {
							if (attribute.value == null || attribute.value.isEmpty())
								return allowed;
							final String s = filterStyle(htmlUnescape(attribute.value));
							allowed = !s.isEmpty();
							if (allowed) {
								attribute.value = s;
								return allowed;
							} else
								return allowed;
						}
						
						if (isAttribute(attribute, "src") || isAttribute(attribute, "lowsrc")
								|| isAttribute(attribute, "background") || isAttribute(attribute, "icon") 
								|| isAttribute(attribute, "poster")) {
							// The value is unescaped, then percent-encoded, before the scheme
							// check. For example, "jav&#x09;ascript:x" becomes "jav%09ascript:x",
							// which fails the http/https test and needs a matching allowImages
							// pattern. The delegate's result is encoded again. A null or empty
							// result, or a "cid:" address, drops the attribute.
							String s = validateUrl(htmlUnescape(attribute.value));
							if (!isAllowedImage(s))
								return allowed;
							if (imageFilterDelegate != null) {
								s = imageFilterDelegate.filterImage(elementTag, attribute.name, s);
								s = validateUrl(s);
							}
							if (s.isEmpty() || startsWith(s, "cid:"))
								return allowed;
							// No patterns configured: the processed address is kept.
							if (attributePolicy.patterns == null || attributePolicy.patterns.length == 0) {
								attribute.value = s;
								allowed = true;
								return allowed;
							}
							for (final Pattern p : attributePolicy.patterns) {
								if (p != null && p.matcher(s).matches()) {
									attribute.value = s;
									allowed = true;
									return allowed;
								}
							}
							return allowed;
						} else if (isAttribute(attribute, "srcset")) {
							StringBuilder sb = new StringBuilder();
							final String[] arr = htmlUnescape(attribute.value).split(",");
							for (String s : arr) {
								s = s.trim();
								if (s.isEmpty()) 
									continue;
								
								String url;
								String[] dsarr;
								int pos = s.indexOf(' ');
								if (pos >= 0) {
									url = s.substring(0, pos).trim();
									// Descriptors are lower-cased and split at the first space
									// only: "100w 2x" gives two, while three descriptors leave a
									// space in the second and fail the digit check.
									s = s.substring(pos).toLowerCase().trim();
									pos = s.indexOf(' ');
									if (pos >= 0) {
										dsarr = new String[2];
										dsarr[0] = s.substring(0, pos).trim();
										dsarr[1] = s.substring(pos).trim();
									} else
										dsarr = new String[]{s};
								} else {
									url = s;
									dsarr = new String[0];
								}
								if (url.isEmpty())
									continue;
								boolean ok = true;
								for (final String ds : dsarr) {
									int len = ds.length();
									if (len == 0)
										continue;
									if (len < 2) {
										ok = false;
										break;
									}
									for (int i=0; i<len-1; i++) {
										char ch = ds.charAt(i);
										if (ch < '0' || ch > '9') {
											ok = false;
											break;
										}
									}
									if (!ok)
										break;
									char ch = ds.charAt(len - 1);
									if (ch != 'w' && ch !='x') {
										ok = false;
										break;
									}
								}
								if (!ok)
									continue;
								s = validateUrl(url);
								// 未设置图片过滤代理时，srcset中的地址一律不保留
								if (!isAllowedImage(s) || imageFilterDelegate == null)
									continue;
								s = imageFilterDelegate.filterImage(elementTag, attribute.name, s);
								s = validateUrl(s);
								if (s.isEmpty())
									continue;
								if (sb.length() > 0)
									sb.append(',');
								sb.append(s);
								for (String ds : dsarr)
									sb.append(' ').append(ds);
							}
							
							String s = sb.toString();
							if (s.isEmpty())
								return allowed;
							
							if (attributePolicy.patterns == null || attributePolicy.patterns.length == 0) {
								attribute.value = s;
								allowed = true;
								return allowed;
							}
							for (final Pattern p : attributePolicy.patterns) {
								if (p != null && p.matcher(s).matches()) {
									attribute.value = s;
									allowed = true;
									return allowed;
								}
							}
							return allowed;
						} else if (isAttribute(attribute, "href") || isAttribute(attribute, "action")
								|| isAttribute(attribute, "cite") || isAttribute(attribute, "classid") 
								|| isAttribute(attribute, "codebase") || isAttribute(attribute, "data") 
								|| isAttribute(attribute, "longdesc") || isAttribute(attribute, "usemap") 
								|| isAttribute(attribute, "formaction") || isAttribute(attribute, "manifest"))
						{
							// Same unescape-then-encode path as image addresses, checked with
							// isAllowedHref.
							String s = validateUrl(htmlUnescape(attribute.value));
							if (!isAllowedHref(s))
								return allowed;
							if (hrefFilterDelegate != null) {
								s = hrefFilterDelegate.filterHref(elementTag, attribute.name, s);
								if (s != null)
									s = validateUrl(s);
							}
							// Only a null from the delegate drops the attribute; an empty string
							// is kept and, with no patterns set, later written as a bare name.
							if (s == null)
								return allowed;
							
							if (attributePolicy.patterns == null || attributePolicy.patterns.length == 0) {
								attribute.value = s;
								allowed = true;
							}
							else {
								for (final Pattern p : attributePolicy.patterns) {
									if (p != null && p.matcher(s).matches()) {
										attribute.value = s;
										allowed = true;
										break;
									}
								}
							}
							// A kept href on an a element appends target=_blank and rel=nofollow
							// through addAttribute, marking any earlier tokens of those names
							// deleted. filterElement's loop rereads the list size, so these new
							// tokens are then checked against the rules like any other.
							if (allowed && isAttribute(attribute, "href") && isElement("A")) {
								this.addAttribute("target", "_blank");
								this.addAttribute("rel", "nofollow");
							}
							return allowed;
						} else if (isAttribute(attribute, "archive") || isAttribute(attribute, "profile")) {
							StringBuilder sb = new StringBuilder();
							String space = isElement("APPLET") ? "," : " "; 
							final String[] arr = htmlUnescape(attribute.value).split(space);
							boolean retnull = false;
							for (String s : arr) {
								s = s.trim();
								if (s.isEmpty()) 
									continue;
								s = validateUrl(s);
								// 未设置链接过滤代理时，地址一律不保留
								if (!isAllowedHref(s) || hrefFilterDelegate == null)
									continue;
								s = hrefFilterDelegate.filterHref(elementTag, attribute.name, s);
								if (s == null) {
									retnull = true;
									continue;
								}
								s = validateUrl(s);
								if (s.isEmpty())
									continue;
								if (sb.length() > 0)
									sb.append(space);
								sb.append(s);
							}
							String s = sb.toString();
							if (s.isEmpty() && retnull)
								return allowed;
							
							if (attributePolicy.patterns == null || attributePolicy.patterns.length == 0) {
								attribute.value = s;
								allowed = true;
								return allowed;
							}
							for (final Pattern p : attributePolicy.patterns) {
								if (p != null && p.matcher(s).matches()) {
									attribute.value = s;
									allowed = true;
									return allowed;
								}
							}
							return allowed;
						} else {
							// Any other attribute keeps its unescaped, trimmed text; htmlEscape
							// restores entities on output.
							final String s = htmlUnescape(attribute.value).trim();
							if (attributePolicy.patterns == null || attributePolicy.patterns.length == 0) {
								attribute.value = s;
								allowed = true;
								return allowed;
							}
							for (final Pattern p : attributePolicy.patterns) {
								if (p != null && p.matcher(s).matches()) {
									attribute.value = s;
									allowed = true;
									return allowed;
								}
							}
							return allowed;
						}
					}
				}
				return allowed;
			}
			
			
			/**
			 * Rebuilds a CSS declaration list: comments are removed, each name:value pair is
			 * parsed and vetted by filterStyleAttribute, and survivors are written as lower-case
			 * name, ':', values and ';'. For "COLOR: red; foo" the result is "color:red;", because
			 * foo has no value.
			 */
			private String filterStyle(String style) {
				if (style == null || (style = style.trim()).isEmpty())
					return "";

				StringBuilder sb = new StringBuilder();
				char ch; 
				// 去掉 /* ... */ 注释
				for (int i=0,len=style.length(); i<len; i++) {
					ch = style.charAt(i);
					if (ch != '/' || i+1 >= len) {
						sb.append(ch);
						continue;
					}
					ch = style.charAt(i+1); 
					if (ch == '*') {
						for (i += 2; i<len; i++) {
							ch = style.charAt(i);
							if (ch == '*' && i+1<len) {
								ch = style.charAt(i+1);
								if (ch == '/') {
									i++;
									break;
								}
							}
						}
						// An unclosed comment swallows the rest of the style.
						if (i >= len)
							break;
					} else {
						// A '/' not starting a comment is kept; the next character is handled on
						// the following pass.
						sb.append('/');
					}
				}
				style = sb.toString().trim();
				
				sb.setLength(0);
				StringBuilder name = new StringBuilder(), value = new StringBuilder();
				ArrayList<String> values = new ArrayList<String>();
				for (int i=0, len=style.length(); i<len; i++) {
					ch = style.charAt(i);
					if (ch == '\t' || ch == '\r' || ch == '\n' || ch == ' ') {
						while(++i<len) {
							ch = style.charAt(i);
							if (ch != '\t' && ch != '\r' && ch != '\n' && ch != ' ')
									break;
						}
						if (i >= len)
							break;
					}
					
					name.setLength(0);
					values.clear();
					value.setLength(0);
					boolean invalid = false;
					for (; i<len; i++) {
						ch = style.charAt(i);
						
						// Name characters are letters, digits, '-', '_', '*' and '!'. Anything
						// else before ':', including a space, marks the declaration invalid, so
						// "color : red" is dropped.
						if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '-' || ch == '_' || ch == '*' || ch == '!') {
							name.append(ch);
							continue;
						}
						// Values are split on top-level whitespace; quoted strings are copied
						// whole with their quotes, and parentheses nest so spaces and ';' inside
						// them stay in one value. A top-level ';' ends the declaration.
						if (ch == ':') {
							int level = 0;
							while (++i<len) {
								ch = style.charAt(i);
								if (ch == '\'' || ch == '"') {
									value.append(ch);
									char quote = ch;
									for (++i; i<len; ) {
										ch = style.charAt(i);
										value.append(ch);
										if (ch == quote)
											break;
										i++;
									}
									// An unterminated quote is closed by appending the quote
									// character.
									if (i >= len) {
										value.append(quote);
										break;
									}
								} else if (ch == '(') {
									value.append(ch);
									level++;
								} else if (ch == ')') {
									// A ')' with no open '(' is discarded.
									if (level > 0) {
										level--;
										value.append(ch);
									}
								} else if (level == 0 && (ch == ';' || ch == '\t' || ch == '\r' || ch == '\n' || ch == ' ')) {
									if (value.length() > 0) {
										values.add(value.toString());
										value.setLength(0);
									}
									if (ch == ';')
										break;
								} else
									value.append(ch);
							}
							// Unclosed parentheses are balanced by appending ')'.
							for (int l=0; l<level; l++)
								value.append(')');
							if (value.length() > 0)
								values.add(value.toString());
							break;
						} else if (ch == ';')
							break;
						else
							invalid = true;
					}
					
					// Invalid names, and names with no value, are dropped.
					if (invalid || name.length() <= 0 || values.size() <= 0)
						continue;
					
					// 丢弃可绑定脚本的 behavior 和 -moz-binding 属性
					if ((name.length() >= 8 && name.substring(0, 8).compareToIgnoreCase("behavior") == 0)
							|| (name.length() >= 12 && name.substring(0, 12).compareToIgnoreCase("-moz-binding") == 0))
						continue;
					
					String n = name.toString();
					String v = filterStyleAttribute(n, values);
					if (v == null || (v = v.trim()).isEmpty())
						continue;
					
					sb.append(n.toLowerCase()).append(':').append(v).append(';');
				}
				return sb.toString().trim();
			}
			
			/**
			 * Joins the values, each with a leading space, or returns null to drop the whole
			 * declaration when a value starts with "expression(" or holds any other '('. A
			 * url(...) value is kept only for background and background-image after the image
			 * address checks; for other properties, or when the address fails, just that value is
			 * left out.
			 */
			private String filterStyleAttribute(final String name, final List<String> values) {
				StringBuilder sb = new StringBuilder();
				for (String value : values) {
					if (value == null)
						continue;
					if (value.length() > 11 && value.substring(0, 11).compareToIgnoreCase("expression(") == 0)
						return null;
					if (value.length() > 4 && value.substring(0, 4).compareToIgnoreCase("url(") == 0) {
						if ((name.compareToIgnoreCase("background-image") == 0 || name.compareToIgnoreCase("background") == 0)) {
							value = value.substring(4);
							if (!value.isEmpty()) {
								// The address is taken up to the first ')' and then out of its
								// quotes: "url('a b')" gives a b, which validateUrl makes "a%20b"
								// and isAllowedImage then rejects unless a pattern allows it.
								int i = value.indexOf(")");
								if (i > 0)
									value = value.substring(0, i);
							}
							value = value.trim();
							if (!value.isEmpty()) {
								char ch = value.charAt(0);
								if (ch == '"' || ch == '\'') {
									int i = value.indexOf(ch, 1);
									if (i > 0)
										value = value.substring(1, i).trim();
								}
							}
							value = validateUrl(value);
							if (!isAllowedImage(value))
								continue;
							if (imageFilterDelegate != null) {
								value = imageFilterDelegate.filterImage(elementTag, "style", value);
								value = validateUrl(value);
							}
							// Empty results and cid: addresses are left out, as for src
							// attributes.
							if (value.isEmpty() || startsWith(value, "cid:"))
								continue;
							sb.append(" url(").append(value).append(')');
						}
						continue;
					}
					if (value.contains("("))
					 	return null;
					sb.append(' ').append(value);
				}
				return sb.toString();
			}
			
			/**
			 * Elements whose start tags were written and not yet closed, innermost last.
			 */
			private final ArrayList<ElementTagInfo> tagStack = new ArrayList<ElementTagInfo>();
			
			/**
			 * Searches from the top. With endOptional true the search stops at the first entry
			 * that requires an end tag: with the stack [ul, li, p], a new li finds index 1, but
			 * with [li, b] it finds nothing and the new li nests.
			 */
			private int lastIndexOfElement(final String element, final boolean endOptional) {
				for (int pos = tagStack.size() - 1; pos >= 0; pos--) {
					final ElementTagInfo e = tagStack.get(pos);
					if (endOptional && !e.endOptional)
						break;
					
					if (element.equalsIgnoreCase(e.tag))
						return pos;
				}
				return -1;
			}
			
			/**
			 * Writes end tags from the top down to index last and removes those entries.
			 * End-optional entries strictly between the top and last get no end tag: for [div, p,
			 * b, li] and last 0 it writes </li>, </b> and </div>, skipping </p>.
			 */
			private void closeElements(final int last, FilteredDelegate filteredDelegate) {
				for (int pos = tagStack.size() - 1; pos >= last; --pos) {
					final ElementTagInfo etag = tagStack.get(pos);
					// 中间的结束标签可省略的元素不输出结束标签
					if (pos == tagStack.size() - 1 || pos == last || !etag.endOptional)
						filteredDelegate.filtered("</" + etag.tag + ">");
				}
				while (last < tagStack.size())
					tagStack.remove(last);
			}
			
			/**
			 * Returns whether the current tag should be written. Start tags: void elements are
			 * written without a stack entry, an end-optional one first closes a same-named open
			 * element it may end, and then it is pushed. End tags: void ones are dropped; one with
			 * an open match closes through it and returns false since its end tag was just
			 * written; one without a match is written only for html, head, body and tbody.
			 */
			private boolean closeElements(FilteredDelegate filteredDelegate) {
				boolean allowed = true;
				char ch = elementTag.charAt(0);
				if (ch != '/') {
					if (isVoidElement(elementTag))
						return allowed;
					boolean endOptional = isEndOptionalElement(elementTag);
					
					if (endOptional) {
						int last = lastIndexOfElement(elementTag, endOptional);
						if (last >= 0)
							closeElements(last, filteredDelegate);
					}
					
					final ElementTagInfo etag = new ElementTagInfo();
					etag.tag = elementTag;
					etag.endOptional = endOptional;
					
					tagStack.add(etag);
				} else {
					// For </div> with stack [div, b] this writes </b></div> and returns false;
					// </p> with no open p writes nothing.
					String t = elementTag.substring(1);
					if (isVoidElement(t))
						return false;
					else {
						boolean startOptional = isStartOptionalElement(t);
						int last = lastIndexOfElement(t, false);
						if (last >= 0)
							closeElements(last, filteredDelegate);
						allowed = last < 0 && startOptional;
					}
				}
				return allowed;
			}
		}
	}

		
	/**
	 * 返回默认的 HtmlFilterBuilder。
	 * */
	public static HtmlFilterBuilder defaultBuilder() {
		// Default setup: five global attributes, element-specific attributes for blocks, tables,
		// font, links and images, a fixed list of formatting and block elements, skip rules for
		// links, images, font and span, and mailto: and tel: link patterns. Each call returns a
		// new builder the caller may extend.
		HtmlFilterBuilder builder = new HtmlFilterBuilder();
		// 定义全局通用属性；
		builder.allowAttributesGlobally("class", "dir", "lang", "style", "title");
		// 定义独立块级标签通用属性；
		builder.allowAttributesOnElements(new String[]{"align"}, "div", "p", "table");
		// 定义表格内元素的公共属性；
		builder.allowAttributesOnElements(new String[]{"align", "valign"}, "thead", "tbody", "tfoot", "tr", "td", "th", "colgroup", "col");
		// These add width and span beside the align and valign rules already on colgroup and col,
		// since addPoliciesOnElements keeps existing rules of other names.
		builder.allowAttributesOnElements(new String[]{"width", "span"}, "colgroup", "col");
		builder.allowAttributesOnElements(new String[]{"color", "size", "face"}, "font");
		builder.allowAttributesOnElements(new String[]{"href"}, "a");
		builder.allowAttributesOnElements(new String[]{"width", "height", "src", "alt", "border", "align"}, "img");
		builder.allowAttributesOnElements(new String[]{"width", "bordercolor", "bgcolor"}, "table", "tr", "td", "th");
		builder.allowAttributesOnElements(new String[]{"border", "background", "cellpadding", "cellspacing"}, "table");
		builder.allowAttributesOnElements(new String[]{
				"height", "background", "abbr", "axis",
				"colspan", "rowspan", "headers", "nowrap", "scope"}, "td", "th");
		// 定义允许的标签
		builder.allowElements(
				"a", "img", 
				"font", "b", "i", "s", "u", "o", "sup", "sub", "ins", "del", "strong", "strike", "tt", "code", "big", "small", "br", "span",
				"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "dd", "dt", "dl", "blockquote", "table", "thead", "tbody", "tfoot", "tr", "th", "td"
		);
		// An img needs a non-blank src after the URL checks and an a needs a non-blank href;
		// otherwise only the start tag is dropped.
		builder.skipElementsIfEmptyAttributes(new String[]{"src"}, "img");
		builder.skipElementsIfEmptyAttributes(new String[]{"href"}, "a");
		// font and span with no surviving attribute are dropped; their text stays.
		builder.skipElementsIfEmptyAttributes("font", "span");
		builder.allowHrefs(Pattern.compile("^mailto:"), Pattern.compile("^tel:"));
		return builder;
	}
	


	/**
	 * Demo: extends the default builder with a global srcset rule and an image delegate that
	 * appends "?ooo" to each image address, filters a sample full of scripts, CSS expressions,
	 * encoded schemes and unbalanced tags, prints it, then does the same for the text returned by
	 * IOUtil.readText.
	 */
	public static void main(String[] args) {
		ImageFilterDelegate imgFilter = new ImageFilterDelegate() {
			@Override
			public String filterImage(String element, String attribute, String src) {
				return src+"?ooo";
			}
		};
		HtmlFilterBuilder builder = defaultBuilder();
		// With srcset allowed, relative candidates such as "banner-HD.jpeg" still need an
		// allowImages pattern, since only http: and https: pass by prefix.
		builder.allowAttributesGlobally("srcset");
		builder.setImageFilterDelegate(imgFilter);
		HtmlFilter filter = builder.build();
		String html;
		html = "<!DOCTYPE html><!--# include --><a href=\"mailto:123456\">aaa</a><div lang style=\"width: expression(alert(1)) bb\">" +
				"<html><div/>1111<a href>哈</a><a href='http://ok'>哈</a><div style=\"width:expression (alert('XSS'));sss: ssss\">" +
				"<form action=\"1111\"><input value=sss></form>" +
				"<IMG STYLE=\"xss:expr/*XSS*/ession(alert('XSS'))\"" +
				"   srcset=\"banner-HD.jpeg 2x, banner-phone.jpeg 100w, banner-phone-HD.jpeg 100w 2x\">" +
				"exp/*<A STYLE='no\\xss:noxss(\"*//*\");xss:ex/*XSS*//*/*/pression(alert(\"XSS\"))'>aaaa</a>" +
				"<LINK REL=\"stylesheet\" HREF=\"javascript:alert('XSS');\">" +
				"<IMG SRC=\"jav&#x09;ascript:alert('XSS');\">" +
				"<input type=image src=&quot;abc.do&quot;>" +
				"<script>hello me</script>" +
				"<div onerror='alert(&quot;error&quot;)' style=\"behavior:url(&quot;behave_typing.htc&quot;);background:url(&quot;http://behave_typing.htc&quot;);color:red\"" +
				" onclick='alert();'>mmmm</div>" +
				"<div style='font: \"宋体\" 10px underline; color: expression(alert(\"okkk\")); background: url(\"someur\"); z-order:999'>hello</div>" +
				"<img src=/rs/aaa.gif onclick=ccccc alt=ccc><a href=\"http://goto/?d=sss\">aaa</a>" +
				"<img src=http://aaa.gif onclick=asdad alt=aaa>hello<a href=http://aaa.do?cmd=中国&abc=&#29664;&#28023;>linkaaa</a>" +
				"<img src=http://aaa.gif alt=aaa></body></html>";
		html = filter.filter(html);
		System.out.println(html);
		
		html = IOUtil.readText("http://www.163.com/");
		html = filter.filter(html);
		System.out.println(html);
	}
}
