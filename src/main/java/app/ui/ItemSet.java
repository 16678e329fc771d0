/*
 * Keeps a concurrent set of Element values, using the keys of a ConcurrentHashMap whose values are
 * all 0, with snapshot copies as HashSets. TrackedItemSet is a separate class with the same
 * storage that also remembers one "tracked" member, chosen by the caller, by the first add while
 * tracking is on, or lazily by pickTracked.
 */
package app.ui;

import app.contacts.Element;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class ItemSet
{
	/**
	 * Keys are the set members; the stored value is always 0 and only marks presence.
	 */
	ConcurrentHashMap<Element, Integer> items = new ConcurrentHashMap<>();

	public ItemSet()
	{
	}

	public Integer add(Element element)
	{
		// Returns null when the element was new and 0 when it was already present, so callers can
		// tell first insertion from a duplicate.
		return items.put(element, 0);
	}

	public void clear()
	{
		items.clear();
	}

	public boolean contains(Element val)
	{
		// ConcurrentHashMap.containsKey throws NullPointerException on null, so null is answered
		// false before the lookup.
		if (val == null)
			return false;

		return items.containsKey(val);
	}

	@SuppressWarnings({"SynchronizeOnNonFinalField", "unchecked"})
	public HashSet<Element> toHashSet()
	{
		HashSet<Element> result = new HashSet<Element>();
		if (items != null)
			synchronized(items)
			{
				// Copies the keys into a new HashSet, so callers can change the result without
				// touching this set.
				result.addAll(items.keySet());
			}

		return result;
	}

	public HashSet<Element> getAll()
	{
		return toHashSet();
	}

	public HashSet<Element> toSet()
	{
		return toHashSet();
	}

	public HashSet<Element> items()
	{
		return toHashSet();
	}

	public HashSet<Element> getElements()
	{
		return toHashSet();
	}

	/** Removes one element of the set (the sets keep no order). */
	public Element removeFirst()
	{
		// Walks the live key view; remove returns non-null only for the call that actually took
		// the key out, so if another thread removed e first the loop tries the next key; an empty
		// set gives null.
		for (Element e : items.keySet())
			if (items.remove(e) != null)
				return e;
		return null;
	}

	public Integer remove(Element val)
	{
		if (val == null)
			return null;
		return items.remove(val);
	}

	public int size()
	{
		return items.size();
	}



	public static class TrackedItemSet
	{
		/**
		 * The remembered member; null means none is chosen yet.
		 */
		protected Element tracked = null;
		public boolean tracking = false;
		ConcurrentHashMap<Element, Integer> items = new ConcurrentHashMap<>();

		public TrackedItemSet()
		{ }

		public Integer add(Element element)
		{
			// Tracking starts only when the element is new, tracking is on and the set was empty
			// before, so size is 1 after the put; e.g. add A to an empty set makes A tracked, then
			// add B leaves size 2 and A still tracked.
			Integer result = items.put(element, 0);
			if ((result == null) && tracking && (items.size()==1))
				tracked = element;  //first appears

			return result;
		}

		public Integer addTracked(Element element, boolean trackIt)
		{
			// With trackIt the element becomes tracked even if already present or tracking is off,
			// and it is set before add so the insertion itself cannot reassign it.
			if(trackIt)
				tracked = element;

			return add(element);
		}

		public boolean contains(Element val)
		{
			if(val == null)
				return false;

			return items.containsKey(val);
		}

		@SuppressWarnings({"SynchronizeOnNonFinalField", "unchecked"})
		public HashSet<Element> toHashSet()
		{
			HashSet<Element> result = new HashSet<Element>();
			if(items != null)
				synchronized(items)
				{
					result.addAll(items.keySet());
				}

			return result;
		}

		public Element pickTracked()
		{
			if(size() == 0)
				return null;

			// When nothing is tracked, an arbitrary member is taken from a snapshot copy and kept;
			// which one depends on HashSet iteration order.
			if(tracked == null)
			{
				HashSet<Element> set = toHashSet();
				tracked = set.iterator().next();
			}

			return tracked;
		}

		public Element getTracked()
		{
			return tracked;
		}


		public Integer remove(Element val)
		{
			if(val == null)
				return null;

			// Clears tracked first so a later pickTracked chooses again instead of returning a
			// removed element.
			if(val.equals(tracked))
				tracked = null;
			return items.remove(val);
		}

		public int size()
		{
			return items.size();
		}
	}

}
