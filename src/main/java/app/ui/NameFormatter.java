/*
 * Builds display text for organizations, groups and category references in four forms chosen by
 * nameType: full, short, a detail line and a relation line. buildResult does the work. It returns
 * a name stored as a property when there is one. Otherwise it dispatches on catalog type to the
 * format helpers, recursing into parent or linked elements, and falls back to the element's title
 * or a generic label when nothing is built. Elements left without a built name are logged in the
 * shared cache, which describeCache renders as a string.
 */
package app.ui;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.ContactManager;
import app.contacts.Element;
import app.db.AccessControl;
import app.io.StringUtils;
import app.job.AppLog.ElementId;
import app.job.Session;
import java.util.ArrayList;

public class NameFormatter {

	/**
	 * Name forms. The value is also part of the stored-name property key, e.g. TYPE_TAG reads
	 * "name2". buildResult turns TYPE_REL into TYPE_TAG after its own check.
	 */
	private static final int TYPE_FULL = 0;
	private static final int TYPE_NAME = 1;
	private static final int TYPE_TAG  = 2;
	private static final int TYPE_REL  = 3;

	/**
	 * Pairs of catalog type and id for elements whose name came out empty. Every write and the
	 * iteration lock on the store itself.
	 */
	public static ElementId.CacheStore cache = new ElementId.CacheStore();

	/**
	 * FormatResult
	 *
	 * Результат форматирования имени элемента.
	 * Содержит текст, источник и признак
	 * использования запасного варианта.
	 */
	public static class FormatResult {

		public String text = null;
		public Element source = null;
		/**
		 * Stays true unless buildResult built a non-empty name itself. Stored-property and
		 * title-based texts keep it true.
		 */
		public boolean fallback = true;

		public FormatResult(String text, Element source, boolean fallback) {

			this.setText(text);
			this.setSource(source);
			this.setFallback(fallback);
		}

		public void setSource(Element e) {
			source = e;
		}

		public void setText(String s) {
			text = s;
		}

		public void setFallback(boolean f) {
			fallback = f;
		}
	}

	/**
	 * TYPE_FULL joins the tag part (lastName) and the name part (firstName), then trims. firstName
	 * "X" with lastName "Y" gives "Y X", and a missing lastName leaves "X". TYPE_REL and any other
	 * value give an empty string.
	 */
	public static String formatName(int nameType, String firstName, String lastName) {

		String value = "";

		if (nameType == TYPE_FULL)
			value = (formatName(TYPE_TAG, firstName, lastName) + " " + formatName(TYPE_NAME, firstName, lastName)).trim();
		else if (nameType == TYPE_NAME) {

			firstName = StringUtils.orDefault(firstName, "");
			value = firstName;

		} else if (nameType == TYPE_TAG) {

			if (lastName == null || lastName.length() <= 0) {
				value = "";
			} else {
				value = lastName;
			}
		}

		return value;
	}

	public static String formatCompanyName(int nameType, String countryName, String companyName) {

		String name = "";

		// Full form prefixes the word for company, so an empty name leaves just that word after
		// the trim.
		if (nameType == TYPE_FULL) {
			companyName = StringUtils.orDefault(companyName, "");
			companyName = ("Компания " + companyName).trim();
			name = companyName;
		} else if (nameType == TYPE_NAME) {
			companyName = StringUtils.orDefault(companyName, "");
			name = companyName;
		} else if (nameType == TYPE_TAG) {
			countryName = StringUtils.orDefault(countryName, "");
			if (countryName.length() > 0) {
				name = "Компания, " + countryName;
			} else {
				name = "Компания";
			}
		}

		return name;
	}

	/**
	 * Определение названия типа организации (ООО, АО и т.д.) по коду
	 * @param orgType код типа
	 * @param isShort вариант наименования
	 * @return название типа организации
	 */
	public static String getOrgTypeName(int orgType, int isShort) {

		String orgName = "";

		// Для вариантов 0 и 1 часть типов не подписывается
		boolean skipName = isShort == 0 || isShort == 1;

		// Codes 1, 12, 15 and 16 are left blank in variants 0 and 1. Code 11, any other unlisted
		// code and the -1 parse default all give "Организация".
		switch(orgType) {

			case 1 :
				orgName = skipName ? "" : "ИП";
				break;

			case 2 :
				orgName = "ООО";
				break;

			case 3 :
				orgName = "АО";
				break;

			case 4 :
				orgName = "ЗАО";
				break;

			case 5 :
				orgName = "ПАО";
				break;

			case 6 :
				orgName = "ГУП";
				break;

			case 7 :
				orgName = "ФГУП";
				break;

			case 8 :
				orgName = "ГОУ";
				break;

			case 9 :
				orgName = "Филиал";
				break;

			case 10 :
				orgName = "Представительство";
				break;

			case 12 :
				orgName = skipName ? "" : "ГКФХ";
				break;

			case 13 :
				orgName = "КФХ";
				break;

			case 14 :
				orgName = "ОАО";
				break;

			case 15 :
				orgName = skipName ? "" : "Адвокат";
				break;

			case 16 :
				orgName = skipName ? "" :"Нотариус";
				break;

			default :
				orgName = "Организация";
				break;
		}

		return orgName;
	}

	/**
	 * Нужно ли для типа использовать кавычки
	 */
	public static boolean isQuotedType(int orgType) {

		// False for exactly the codes that getOrgTypeName blanks in variants 0 and 1.
		return !(orgType == 1) &&
			!(orgType == 12) &&
			!(orgType == 15) &&
			!(orgType == 16);
	}

	/**
	 * Определение наименования компании
	 * @param nameType полное, текстовое наименование
	 * @param orgType код типа организации
	 * @param shortName сокращенное название
	 * @param cityName название города
	 * @return наименование компании
	 */
	public static String formatCompanyTypeName(int nameType, int orgType, String shortName, String cityName) {

		String name = "";

		if (nameType == TYPE_FULL) {

			// Определяем название типа
			name = getOrgTypeName(orgType, 0);
			// A blank type (codes 1, 12, 15, 16) yields the short name alone.
			if (name == null || name.length() == 0)
				return StringUtils.orDefault(shortName, "");

			shortName = StringUtils.orDefault(shortName, "");
			boolean isQuoted = isQuotedType(orgType);

			// E.g. code 2 with short name S gives ООО "S". An empty short name leaves just the
			// type, e.g. "ООО".
			if (shortName.length() > 0) {

				if (isQuoted)
					name = String.format("%s \"%s\"", name, shortName);
				else
					name = shortName;
			}
		}
		else if (nameType == TYPE_NAME) {

			shortName = StringUtils.orDefault(shortName, "");
			name = shortName;

			// Определяем название типа
			String orgTypeName = getOrgTypeName(orgType, 1);
			if (orgTypeName != null && orgTypeName.length() > 0) {

				// Short form puts the type after the name, e.g. "S, ООО". Blank types leave the
				// name alone.
				if (name.length() > 0)
					name = String.format("%s, %s", name, orgTypeName);
				else
					name = orgTypeName;
			}
		}
		else if (nameType == TYPE_TAG) {
			cityName = StringUtils.orDefault(cityName, "");
			name = cityName;
		}

		return name;
	}

	/**
	 * Определение наименования группы контактов
	 * @param sGroupShortName сокращенное наименование
	 * @param sTypeContactGroup тип группы
	 * @param sNameContactGroup наименование группы
	 * @param nameType полное, текстовое наименование
	 * @return наименование группы
	 */
	public static String formatGroupName(String sGroupShortName,
								  String sTypeContactGroup,
								  String sNameContactGroup,
								  int nameType) {

		// Переменная для хранения названия
		String sContactName = "";

		// Краткое наименование
		if (nameType == TYPE_NAME)
			sContactName = StringUtils.orDefault(sGroupShortName, "");
		else if (nameType == TYPE_TAG) {
			// Tag form joins type and name with a space, so "Группа" with an empty name gives
			// "Группа " before the trim below. No branch handles TYPE_FULL, so that form always
			// returns an empty string and buildResult falls back to the title.
			sContactName = StringUtils.orDefault(sTypeContactGroup, "");
			sNameContactGroup = StringUtils.orDefault(sNameContactGroup, "");
			sContactName = sContactName + " " + sNameContactGroup;
		}

		// Если получили непустую строку
		if (sContactName.length() > 0)
			sContactName = sContactName.trim();

		return sContactName;
	}

	/** Определение наименования группы организаций
	 *
	 * @param sGroupShortName сокращенное наименование группы
	 * @param sTypeContactGroup тип организации группы
	 * @param sNameContactGroup наименование группы
	 * @param nameType тип наименования
	 * @return наименование
	 */
	public static String formatOrgGroupName(String sGroupShortName,
								  String sTypeContactGroup,
								  String sNameContactGroup,
								  int nameType) {

		// Переменная для хранения названия
		String sContactName = "";

		// Краткое наименование
		if (nameType == TYPE_NAME) {
			// Unlike formatGroupName, the short form is not trimmed here. TYPE_FULL again returns
			// an empty string.
			sContactName = StringUtils.orDefault(sGroupShortName, "");
		}
		else if (nameType == TYPE_TAG) {
			sContactName = StringUtils.orDefault(sTypeContactGroup, "");
			sNameContactGroup = StringUtils.orDefault(sNameContactGroup, "");
			sContactName = sContactName + " " + sNameContactGroup;

			// Если получили непустую строку
			if (sContactName.length() > 0)
				sContactName = sContactName.trim();
		}

		return sContactName;
	}

	/**
	 * describe and describeDetailed return the whole FormatResult for the full and tag forms. The
	 * get methods return only its text.
	 */
	public static FormatResult describe(Element element) {

		return buildResult(element, TYPE_FULL, null, null);
	}

	/**
	 * Получить наименование элемента
	 * @param element элемент для отображения
	 * @return наименование элемента
	 */
	public static String getName(Element element) {

		return buildResult(element, TYPE_FULL,null, null).text;
	}

	public static String getShortName(Element element) {

		return buildResult(element, TYPE_NAME, null, null).text;
	}

	public static FormatResult describeDetailed(Element element) {

		return buildResult(element, TYPE_TAG, null, null);
	}

	public static String getDetailedName(Element element) {

		return buildResult(element, TYPE_TAG, null, null).text;
	}

	/**
	 * elementB serves as parent or context for the element, and lastName is the tag text for a
	 * group with no parent.
	 */
	public static FormatResult describeWithParent(Element elementA,
												  Element elementB,
												  String lastName) {

		return buildResult(elementA, TYPE_REL, elementB, lastName);
	}

	public static FormatResult buildResult(Element element,
										   int nameType,
										   Element elementB,
										   String lastName) {

		boolean isFallback = true;

		// Starts empty, with the element as source and fallback set. A null element returns it
		// unchanged.
		FormatResult result =
			new FormatResult("", element, true);

		if (element == null)
			return result;

		String key =
			String.format("name%d", nameType);

		String cached =
			element.getProperty(key, null);

		// A stored name property wins over all computation and comes back with fallback still
		// true.
		if (cached != null) {

			result.setText(cached);
			return result;
		}

		int type =
		 	element.getCatalogId();

		int id =
			element.getId();

		// Organizations are handled as type 1 whatever their catalog id.
		if (element.isOrganization())
			type = 1;

		// Relation form uses a non-blank "information" property for organizations and groups.
		// Otherwise it is computed exactly as the tag form, so the switch below never sees
		// TYPE_REL.
		if (nameType == TYPE_REL) {

			// Пытаемся подготовить название связи через свойство
			if (type == 1 || type == 4) {

				String information = element.getProperty("information", null);

				if (!StringUtils.isBlank(information)) {
					result.setText(information);
					return result;
				}
			}

			return buildResult(element, TYPE_TAG, elementB, lastName);
		}

		String value = "";

		switch (type) {

			case 4: {

				// With no parent given, the group's parent is the first catalog-4 element found
				// for the "talvovan_parent_group" property, else getParentGroup(). It may still be
				// null.
				if (elementB == null) {

					Element rootElement = null;

					String parentGroup =
						element.getProperty("talvovan_parent_group", "");

					if (parentGroup.length() > 0) {

						ArrayList<Element> pElements =
							new ArrayList<Element>();

						int rc =
							CatalogManager.addElementsWithDefault(pElements, parentGroup, 4);

						if (rc > 0 && pElements.size() > 0)
							rootElement = pElements.get(0);
					}

					if (rootElement == null)
						rootElement = element.getParentGroup();

					elementB = rootElement;
				}

				String s = element.getProperty("group_name_short", "");

				if (elementB != null) {

					// Subtype 1 selects organization-group wording. It is forced when the app is
					// online, the parent is the current user's element and the current user is a
					// company.
					int subtype = elementB.getCatalogId();

					// Группа организаций текущего пользователя
					if (AccessControl.isOnlineMode() &&
						ContactManager.isCurrentUserElement(elementB) &&
						ContactManager.isCurrentUserCompany())
						subtype = 1;

					if (subtype == 1) {

						String u =
							element.getProperty("group_in_org_type", "");

						// In the tag form the group reads as its type text followed by the
						// parent's full organization name, e.g. T with ООО "S" gives T ООО "S".
						String v =
							buildResult(elementB, TYPE_FULL, null, null).text;

						value = formatOrgGroupName(s, u, v, nameType);

						// Outside the tag form the text describes the group, so the group becomes
						// the result source. In the tag form the parent does.
						if (nameType != TYPE_TAG)
							elementB = element;

					} else {

						String u =
							"Группа";

						if (Element.isService(element))
							u = "Сервис";

						String v =
							buildResult(elementB, TYPE_NAME, null, null).text;

						value =
							formatGroupName(s, u, v, nameType);

						if (nameType != TYPE_TAG)
							elementB = element;
					}

				} else {

					// With no parent, the short group name acts as first name and lastName as tag.
					// TYPE_NAME then gives the short name, TYPE_TAG gives lastName, and TYPE_FULL
					// gives both, tag first.
					value = formatName(nameType, s, lastName);
					elementB = element;
				}

				break;
			}

			// Catalog-2 elements are treated as CategoryRef. The full form uses displayName, and
			// the short form uses the first name plus a non-empty last name.
			case 2: {

				if (nameType == TYPE_FULL) {

					value =
						((CategoryRef)element).displayName;

					elementB = element;

				} else if (nameType == TYPE_NAME) {

					String first = ((CategoryRef)element).firstName;
					String last = ((CategoryRef)element).lastName;

					value = first;

					if (last.length() > 0)
						value = value + " " + last;

					elementB = element;

				} else if (nameType != TYPE_TAG && nameType != TYPE_REL) {

					// Reached only for nameType values outside 0 to 3, so the value stays empty.
					elementB = element;

				} else {

					// For a child of elementB, online mode builds the tag as "organization full
					// name, position". When that is empty, or when offline, the tag becomes the
					// full name of the session's current element.
					if (Element.isChildOf(element, elementB)) {

						// Строка вида: наименование организации, описание элемента
						CategoryRef category = (CategoryRef) element;

						elementB = category.organization;

						if (AccessControl.isOnlineMode()) {

							String elementAName = null;
							String elementBName = "";

							if (elementB != null)
								elementAName = describe(elementB).text;

							CategoryRef pElement =
								(CategoryRef)category;

							elementBName = pElement.getPosition(Session.getContext());

							StringBuilder stringBuilder =
								new StringBuilder();

							if (!StringUtils.isEmpty(elementAName))
								stringBuilder.append(elementAName);

							if (!StringUtils.isEmpty(elementBName)) {

								if (stringBuilder.length() > 0)
									stringBuilder.append(", ");

								stringBuilder.append(elementBName);
							}

							if (stringBuilder.length() > 0) {
								value = stringBuilder.toString();
								break;
							}
						}

						elementB = Session.getCurrentElement();

						// Without a current element the result is empty with fallback kept, and
						// nothing is added to the cache.
						if (elementB == null) {
							result.setText("");
							return result;
						}

					} else {

						// Otherwise the linked element replaces elementB when present. With
						// neither, or only CategoryRef.EMPTY, the result is empty and uncached.
						Element linked = ((CategoryRef)element).getLinkedElement();

						if (linked != null)
							elementB = linked;

						if (elementB == null || elementB.equals(CategoryRef.EMPTY)) {
							result.setText("");
							return result;
						}
					}

					// The tag text is the full name of the chosen element, which also becomes the
					// result source.
					value = describe(elementB).text;
				}

				break;
			}

			case 1: {

				// A negative id gives no name, so the title fallback below applies.
				if (element.getId() < 0) {

					value = "";

				} else {

					boolean isForeign = false;

					String s = element.getProperty("org_foreign", "");

					// The foreign flag is set by "1" or "true" in any letter case.
					if ((s != null && s.toLowerCase().equals("1")) || s.toLowerCase().equals("true"))
						isForeign = true;

					String shortName = element.getProperty("company_name_short", "");

					if (isForeign) {

						String u = element.getProperty("org_country_name", "");

						value = formatCompanyName(nameType, u, shortName);

					} else {

						String u = element.getProperty("company_type", "");
						// company_type is parsed with -1 as the default, which getOrgTypeName maps
						// to the generic label.
						int n = StringUtils.toInt(u, -1);

						String location = element.getProperty("org_location", "");

						value = formatCompanyTypeName(nameType, n, shortName, location);
					}
				}

				elementB = element;
				break;
			}

			default:
				elementB = element;
				break;
		}

		// A built name makes the element it describes the result source and clears fallback.
		if (value != null && value.length() != 0) {

			element = elementB;
			isFallback = false;

		} else {

			// Запоминаем тип и код элемента без наименования
			if (cache != null) {
				synchronized (cache) {
					cache.addEntry(type, id);
				}
			}

			// Full and short forms fall back to the title, except that anonymous elements outside
			// catalog 2 get an empty string. The tag form uses a generic label for types 1, 4 and
			// 9 and stays empty for others.
			if (nameType == TYPE_FULL || nameType == TYPE_NAME) {

				if (type != 2)
					value =	element.isAnonymous() ? "" : element.getTitle();
				else
					value =	element.getTitle();

			} else if (nameType == TYPE_TAG) {

				if (type == 1) {
					value = "Организация";
				} else if (type == 4) {
					value = "Сообщество";
				} else if (type == 9) {
					value = "Форум";
				}
			}
		}

		result.setText(value);
		result.setSource(element);
		result.setFallback(isFallback);

		return result;
	}

	public static String getOrgName(Element one) {

		FormatResult formatResult;

		// Online or client mode returns the full name of the CategoryRef's organization, or empty
		// for a null, non-CategoryRef or organization-less argument. Other modes return the
		// element's own tag form.
		if (AccessControl.isOnlineMode() || AccessControl.isClientMode()) {

			if (one == null)
				return "";

			if (! (one instanceof CategoryRef))
				return "";

			Element target = ((CategoryRef)one).organization;

			if (target == null)
				return "";

			formatResult =
				NameFormatter.describe(target);

		} else {

			formatResult =
				NameFormatter.describeDetailed(one);
		}

		return formatResult.text;
	}

	public static String describeCache() {

		if (cache == null || cache.size() == 0)
			return "";

		StringBuilder builder =
			new StringBuilder();

		// Each entry renders as "type:id|", e.g. (1,5) and (4,7) give "1:5|4:7|". Null entries are
		// skipped.
		synchronized(cache) {

			for (ElementId one : cache) {

				if (one == null)
					continue;

				builder.append(String.format("%d:%d|", one.first, one.second));
			}
		}

		return builder.toString();
	}
}
