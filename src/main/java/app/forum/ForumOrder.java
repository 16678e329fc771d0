/*
 * Keeps the user's manual forum order in an online settings item under "x_forums_order", and
 * applies that order as sortOrder values on elements. applyOrderIndexes reads the value as
 * ";"-separated "catalogId:elementId" keys, and saveOrder writes it from CatalogManager.toKeyList.
 * MessageOrderComparator uses sortOrder to put manually ordered entries first. Lists may hold
 * Element objects or ListItem objects wrapping them, and other entries are ignored.
 */
package app.forum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.menu.ListAdapterItems.ListItem;

public class ForumOrder
{
	/**
	 * Вернуть хранилище, в котором сохранен порядок форумов
	 */
	public static OnlineStore.OnlineItem getOrderSettings()
	{
		// The item is fetched once and cached; resetOrderSettings refetches it.
		if(orderSettings==null) orderSettings = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 337));
		return orderSettings;
	}
	private static OnlineStore.OnlineItem orderSettings;

	public static void resetOrderSettings()
	{
		orderSettings = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 337));
		OnlineStore.queueBaseObject(337);
	}

	/**
	 * Назначить элементам признак сортировки с учетом сохраненного порядка
	 */
	public static void applyOrderIndexes(List<Object> forumsAndThreads)
	{
		if(forumsAndThreads==null || forumsAndThreads.size()==0) return;
		String tmp = getOrderSettings().getValue("x_forums_order");
		StringUtils.Tokenizer st = new StringUtils.Tokenizer(tmp);
		ArrayList<String> keys = new ArrayList<String>();
		while(!st.isEnd()) {
			String s = st.nextToken(";");
			if(s.length() > 0) keys.add(s);
		}
		// назначаем элементам признак сортировки с учетом порядка
		final int offset = keys.size();
		// Earlier keys get higher values: with keys "3:10;3:7;3:2", offset 3 gives 3, 2 and 1, and
		// any element not listed gets 0.
		for(int i=0; i < forumsAndThreads.size(); ++i) {
			Object o = forumsAndThreads.get(i);
			if(o==null) continue;
			Element e = null;
			if(o instanceof Element) e = (Element)o;
			else if(o instanceof ListItem) {
				o = ((ListItem)o).value;
				if(o!=null && o instanceof Element) {
					e = (Element)o;
				}
			}
			if(e!=null) {
				String key = String.format("%d:%d", e.getCatalogId(), e.getId());
				int index = keys.indexOf(key);
				if(index >= 0) e.sortOrder = (int)(offset - index);
				else e.sortOrder = 0;
			}
		}
	}
	
	/**
	 * Записать текущий порядок форумов
	 */
	public static void saveOrder(List<Object> forumThreads)
	{
		if(forumThreads==null || forumThreads.size()==0) return;

		ArrayList<Element> keyList = null;
		for(Object o : forumThreads) {
			if(o!=null) {
				Element e = null;
				if(o instanceof Element) e = (Element)o;
				else if(o instanceof ListItem) {
					o = ((ListItem)o).value;
					if(o!=null && o instanceof Element) {
						e = (Element)o;
					}
				}
				if(e!=null) {
					if(keyList==null) keyList = new ArrayList<>();
					keyList.add(e);
				}
			}
		}
		// If the list holds no elements, the stored order is left unchanged.
		if(keyList==null) return;
		String s = CatalogManager.toKeyList(keyList);
		getOrderSettings().setValue("x_forums_order", s);
	}


	public static final class MessageOrderComparator implements Comparator<Object>
	{
		@Override public int compare(Object o1, Object o2)
		{
			Element el1 = null;
			if(o1!=null) {
				if(o1 instanceof Element) el1 = (Element)o1;
				else if(o1 instanceof ListItem) {
					o1 = ((ListItem)o1).value;
					if(o1!=null && o1 instanceof Element) {
						el1 = (Element)o1;
					}
				}
			}
			Element el2 = null;
			if(o2!=null) {
				if(o2 instanceof Element) el2 = (Element)o2;
				else if(o2 instanceof ListItem) {
					o2 = ((ListItem)o2).value;
					if(o2!=null && o2 instanceof Element) {
						el2 = (Element)o2;
					}
				}
			}
			// Entries that are not elements sort after elements.
			if(el1==null && el2==null) return 0;
			if(el2==null) return -1;
			if(el1==null) return 1;
			boolean f1 = ForumCache.isForum(el1);
			boolean f2 = ForumCache.isForum(el2);
			// Forums come before anything else, whatever their sortOrder.
			if(f1!=f2) { return f1 ? -1 : 1; }
			// признак ручной сортировки (наивысший приоритет)
			final int ot1 = el1.sortOrder;
			final int ot2 = el2.sortOrder;
			// If either value is 0, a positive one wins; if both are nonzero, the larger comes
			// first, e.g. 3 against 1 gives -2. Otherwise the names decide, compared
			// case-insensitively.
			if(ot1 * ot2 == 0) {
				if(ot1 > 0) return -1;
				else if(ot2 > 0) return 1;
			} else if(ot1 != ot2) return -(ot1-ot2);
			final String sk1 = Element.getSortName(el1);
			final String sk2 = Element.getSortName(el2);
			return sk1.compareToIgnoreCase(sk2);
		}
	}
	
	
}
