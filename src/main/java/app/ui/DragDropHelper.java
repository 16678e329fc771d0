/*
 * Decides and reports drag-and-drop moves of search result items between folders. Each view
 * carries its SearchResultItem as the view tag, and the dragged item travels as the drag's local
 * state. The shared dragListener reads both and forwards start, enter, exit and end events to the
 * listeners installed by setListeners. On a drop it asks getMoveMessage for a confirmation
 * question and hands it to the drop listener. Because getMoveMessage returns null whenever canMove
 * fails, canMove decides both the question and whether the drop is accepted.
 */
package app.ui;

import android.view.DragEvent;
import android.view.View;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.contacts.Element.ContactRef;
import app.db.SqlUtils;
import app.menu.SearchResultItem;

/**
 * Поддержка drag-and-drop для перемещения пометок и папок.
 */
public class DragDropHelper
{
	/**
	 * Static, so one set of callbacks serves every view that uses dragListener; each is null until
	 * setListeners supplies it.
	 */
	private static OnDragStartedListener dragStartedListener;
	private static OnDragEnteredListener dragEnteredListener;
	private static OnDragExitedListener dragExitedListener;
	private static OnDragEndedListener dragEndedListener;
	private static OnDropListener dropListener;

	public static boolean canMove(SearchResultItem from, SearchResultItem to)
	{
		// A move is refused for missing items, an item dropped on itself, a private source, or a
		// target that is not a group.
		if (from == null || to == null || from.equals(to)
				|| from.isPrivate || !to.isGroup)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Builds the question from parts: a non-group source gives the mark wording, and a group gets
	 * the folder wording plus "with contents" when hasChildren finds anything inside.
	 */
	public static String getMoveMessage(SearchResultItem from, SearchResultItem to)
	{
		if (!canMove(from, to))
			return null;

		Element viewElem = null;
		StringBuilder sb = new StringBuilder("");

		if (!from.isGroup)
		{
			sb.append("Переместить помету");
		}
		else
		{
			sb.append("Переместить папку");

			viewElem = CatalogManager.getElement(from.typeId, 13);
			if (hasChildren((ContactRef) viewElem))
				sb.append(" вместе с содержимым");
		}
		// A private target gives the "one level up" ending; any other target looks up its folder
		// element to quote its title.
		if (to.isPrivate)
		{
			sb.append(" на уровень выше?");
		}
		else
		{
			viewElem = CatalogManager.getElement(to.typeId, 13);
			sb.append(String.format(" в папку \"%s\"?", ((ContactRef) viewElem).getTitle()));
		}

		return sb.toString();
	}

	/**
	 * Checks the database count of marks in the folder first and only then scans the folder links
	 * for a ContactRef that is not deleted; a null folder counts as empty.
	 */
	public static boolean hasChildren(ContactRef folderRef)
	{
		if (folderRef == null)
			return false;

		if (SqlUtils.Marks.countInFolder(folderRef.getId()) > 0)
			return true;

		for (Element elem : folderRef.getLinks().items())
			if (elem instanceof ContactRef && !elem.isDeleted())
				return true;

		return false;
	}

	/**
	 * Returns null when the event is missing or its local state is not a SearchResultItem.
	 */
	public static SearchResultItem getDraggedItem(DragEvent dragEvent)
	{
		if (dragEvent == null)
			return null;

		Object localState = dragEvent.getLocalState();
		if (localState == null || !(localState instanceof SearchResultItem))
			return null;

		SearchResultItem srdo = (SearchResultItem)localState;
		return srdo;
	}

	/**
	 * Returns null when the view is missing or its tag is not a SearchResultItem.
	 */
	public static SearchResultItem getViewItem(View v)
	{
		if (v == null)
			return null;

		Object tag = v.getTag();
		if (tag == null || !(tag instanceof SearchResultItem))
			return null;

		SearchResultItem srdo = (SearchResultItem)tag;
		return srdo;
	}

	// ==== DragListener, start/stop, dragEntered, drop master method, etc

	public static View.OnDragListener dragListener = new View.OnDragListener()
	{
		@Override
		public boolean onDrag(View v, DragEvent dragEvent)
		{
			if (dragEvent == null)
				return false;

			switch (dragEvent.getAction())
			{
			case DragEvent.ACTION_DRAG_STARTED:
				// Returns false, so the platform sends the view no further drag events, unless a
				// start listener exists and the view has an item; otherwise the listener's answer
				// decides.
				if (dragStartedListener != null)
                {
					SearchResultItem to = DragDropHelper.getViewItem(v);
					if (to != null)
					{
						// данные о перетаскиваемом объекте сохранили в localState
						SearchResultItem from = DragDropHelper.getDraggedItem(dragEvent);
						return dragStartedListener.onDragStarted(from, to);
					}
				}
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				if (dragEnteredListener != null)
					dragEnteredListener.onDragEntered(v,
							DragDropHelper.getDraggedItem(dragEvent),
							DragDropHelper.getViewItem(v));
				return true;
			// Exit and end events always pass null as the dragged item and are always accepted.
			case DragEvent.ACTION_DRAG_EXITED:
				if (dragExitedListener != null)
					dragExitedListener.onDragExited(v, null, DragDropHelper.getViewItem(v));
				return true;
			case DragEvent.ACTION_DRAG_ENDED:
				if (dragEndedListener != null)
					dragEndedListener.onDragEnded(v, null, DragDropHelper.getViewItem(v));
				return true;
			case DragEvent.ACTION_DROP:
				// A drop is reported as handled only when the move is allowed and a drop listener
				// is set; the listener receives the confirmation text.
				SearchResultItem to = DragDropHelper.getViewItem(v);
				if (to != null)
				{
					SearchResultItem from = DragDropHelper.getDraggedItem(dragEvent);
					String msg = getMoveMessage(from, to);
					if (msg != null && dropListener != null)
					{
						dropListener.onDrop(v, from, to, msg);
						return true;
					}
				}
				break;
			default:
				break;
			}

			return false;
		}
	};

	public interface OnDragStartedListener { boolean onDragStarted(SearchResultItem from, SearchResultItem to); }
	public interface OnDragEnteredListener { void onDragEntered(View v, SearchResultItem from, SearchResultItem to); }
	public interface OnDragExitedListener { void onDragExited(View v, SearchResultItem from, SearchResultItem to); }
	public interface OnDragEndedListener { void onDragEnded(View v, SearchResultItem from, SearchResultItem to); }
	public interface OnDropListener { void onDrop(View v, SearchResultItem from, SearchResultItem to, String msg); }

	public static void setListeners(
			OnDragStartedListener startedListener,
			OnDragEnteredListener enteredListener,
			OnDragExitedListener exitedListener,
			OnDragEndedListener endedListener,
			OnDropListener onDropListener)
	{
		// Each call replaces all five callbacks, and null switches that event off.
		dragStartedListener = startedListener;
		dragEnteredListener = enteredListener;
		dragExitedListener = exitedListener;
		dragEndedListener = endedListener;
		dropListener = onDropListener;
	}
}
