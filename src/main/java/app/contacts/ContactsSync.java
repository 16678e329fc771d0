/*
 * Keeps a contact list, stored and sent as one text blob, in step with local tables. The blob
 * holds group header lines such as "[ID=5;BINDELEM=3:7;]Friends", each followed by user lines such
 * as "12=text". Editing methods load the stored blob through getContactsString and copy it line by
 * line into a new buffer, dropping, adding or reordering lines. They hand the whole result to
 * sendContactList, which sends it as a PacketJob over the session connection; they never write
 * local tables. Local tables change only when text passed to sendGroupUpdate is stored and
 * parseRunnable later feeds the newest stored row to parseContacts, which rebuilds group elements
 * and contact rows.
 */
package app.contacts;

import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;

import app.db.Database;
import app.db.SqlUtils;
import app.forum.CatalogStore;
import app.forum.MainSubscr;
import app.forum.ReceiveStore;
import app.io.StringUtils;
import app.io.TagParser;
import app.job.AppLog;
import app.job.PacketJob;
import app.job.ProtocolUtils;
import app.job.Session;
import app.ui.Log2;
import app.ui.TaskScheduler;
import app.ui.UserCatalog;

public class ContactsSync
{
    /**
     * Collects one group while parseContacts reads it: the header's attributes, the name line in
     * data and the ids of its users in childs. save then writes it all as one element row.
     */
    private static class ContactRecord
    {
        /**
         * Starts at 2, so a header whose ID pair can't be read leaves the record with id 2.
         */
        int id = 2;
        /**
         * Set by parseContacts after parse and before save. save writes it into attributes as the
         * "priority" element.
         */
        int priority;
        String data;
        /**
         * Comma-separated user ids in the order they were read. For example, addChild(12) then
         * addChild(34) gives "12,34".
         */
        StringBuilder childs = new StringBuilder();
        StringBuilder attributes = new StringBuilder();

        /**
         * A comma goes in only when something is already present, so the list never starts with a
         * comma.
         */
        public void addChild(int cntrId)
        {
            if (childs.length() > 0) {
                childs.append(',');
            }
            childs.append(cntrId);
        }
        /**
         * Must run once, after every child is added. It appends priority and childs to whatever
         * parse already put in attributes, so a second call would append both elements again. The
         * -1 passed with the row is the same value nextFreeId gives to CatalogManager.getCatalog.
         */
        public void save(int time)
        {
            TagParser.appendIntElement(attributes, "priority", priority);
            TagParser.appendElement(attributes, "childs", childs.toString());
            Database.execSql(SqlUtils.Elements.buildUpdateElement(id, -1, data, attributes.toString(), time,
                    0, ReceiveStore.counterOf(CatalogStore.instance)));
        }
        /**
         * Reads "name=value;" pairs from the bracketed header text until the tokenizer is empty.
         * For example, "ID=5;BINDELEM=3:7;" sets id to 5 and adds a BINDELEM element with value
         * "3:7" to attributes. Every name except ID goes to attributes unchanged.
         */
        public void parse(String x)
        {
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(x);
            String name, value;
            while (tokenizer.remaining() > 0)
            {
                name = tokenizer.readUntil('=');
                value = tokenizer.readUntil(';');
                if ("ID".equals(name)) {
                    id = StringUtils.parseInt(value, 2);
                } else {
                    TagParser.appendElement(attributes, name, value);
                }
            }
        }
        /**
         * Debug text only: id, group name and child list, followed by the default Object text.
         */
        public String toString()
        {
            return String.format("id=%d,n=%s,ch=%s|%s", id, data, childs.toString(), super.toString());
        }
    }

    /**
     * Counts calls to parseContacts. It is volatile so a read on another thread sees the latest
     * written value.
     */
    public static volatile int parseCount;

    /**
     * Reads the SO_SERCNT column of the serialized-object row keyed by this owner id and the
     * current account. It returns "" when there is no row. The editing methods then scan an empty
     * list, and only those that can append a new group send anything.
     */
    public static String getContactsString()
    {
        return Database.queryString(
                SqlUtils.SerObj.selectColumnByTypeId("SO_SERCNT", getOwnerId(), Session.getAccountId()),
                "");
    }
    /**
     * One value serves as the key of the stored row, as the type id that parseRunnable queries and
     * as the target of every sent job, so stored and sent lists use the same key.
     */
    public static int getOwnerId()
    {
        return ProtocolUtils.combineBytes(3, ProtocolUtils.GROUP_SUB_STATION);
    }
    /**
     * The start candidate is the current time, less a fixed offset when the time is larger than
     * that offset, cast to int. The loop then steps up past ids already held in catalog -1. For
     * example, candidate 5000 with 5000 and 5001 taken gives 5002.
     */
    private static int nextFreeId()
    {
        long id = AppLog.currentTime();
        int result = (int)(id > 1257022800 ? id - 1257022800 : id);
        ElementRegistry r = CatalogManager.getCatalog(-1);
        while (r.get(result) != null) {
            result++;
        }
        return result;
    }

    public static void parseContacts(int dateCreate, String serializedSrc)
    {
        // Incremented on every call, before any early work, so it counts attempts and not
        // successful parses.
        parseCount++;

        // The counter stays 1 when CatalogStore has no instance. Otherwise it takes the store's
        // next counter and is stamped on the markReady statement below.
        int counter = 1;
        ReceiveStore rs = CatalogStore.instance;
        if (rs != null) {
            counter = rs.nextCounter();
        }

        // These three statements for flag 1, catalog -1 and dateCreate all run before any group or
        // contact row is written below, and the inserts reuse the same dateCreate.
        Database.execSql(SqlUtils.Contacts.selectByFlag(1));
        Database.execSql(SqlUtils.Elements.buildMarkReady(-1,
                dateCreate, counter));
        Database.execSql(SqlUtils.Contacts.buildUpdateContact(1, dateCreate));

        // Everything before the first '[' is discarded, and that bracket itself is consumed, so
        // the first readUntil(']') returns the inside of the first header.
        StringUtils.Tokenizer s = new StringUtils.Tokenizer(serializedSrc);
        int entitiesCount = 0, usersNumber = 0;

        ContactRecord currentRecord;
        String tmp;
        s.readUntil('[');
        // Each accepted header takes one step down, so the first group gets 99, the second 98 and
        // so on. The record with id 1 gets -1 instead but still uses up a step.
        int topGroupPriority = 100;
        // Runs while the tokenizer position stays non-negative.
        while (s.position >= 0)
        {
            tmp = s.readUntil(']');
            // A bracketed piece without "ID=" gets no record, and the loop reads on to the next
            // ']'.
            if (tmp != null && tmp.length() > 0 && tmp.contains("ID="))
            {
                currentRecord = new ContactRecord();
                topGroupPriority--;
                currentRecord.parse(tmp);
                if (currentRecord.id == 1) {
                    currentRecord.priority = -1;
                } else {
                    currentRecord.priority = topGroupPriority;
                }
                entitiesCount++;
                // What follows ']' on the header line is the group name, kept as the element's
                // data.
                currentRecord.data = s.readLine();
                // Reads "userId=text" lines until the next '[' or the end of the text.
                while (s.remaining() > 0)
                {
                    // Skipping the '[' here leaves the tokenizer just inside the next header,
                    // which is what the outer readUntil(']') expects.
                    if (s.peek() == '[') {
                        s.skip(1);
                        break;
                    }
                    // readInt returns -1 when the piece before '=' isn't a number, so such lines
                    // add no child and no row.
                    int id = s.readInt('=', -1);
                    if (id < 0) {
                        continue;
                    }
                    currentRecord.addChild(id);
                    usersNumber++;
                    tmp = s.readLine();
                    // One contact row per user line: user id, owning group id, 0, the text after
                    // '=' and dateCreate. A user listed under two groups gets two rows.
                    Database.execSql(SqlUtils.Contacts.buildInsertContact(id, currentRecord.id, 0, tmp, dateCreate));
                }
                // Saved only after the inner loop ends, so childs holds every user of the group.
                currentRecord.save(dateCreate);
            }
        }
        Log2.info("CONTACTS", String.format("parseContacts2 groups=%d usersTotal=%d time=%d",
                entitiesCount, usersNumber, dateCreate));
        // Posted once after all groups are written, not once per group.
        MainSubscr.getInstance().post(50);
    }

    /**
     * Returns null without logging when the session is down or the connection refuses the job.
     * Otherwise it returns the sent job, already carrying the caller's handler and completion. The
     * blob goes as encoded text addressed from the current account to getOwnerId.
     */
    private static PacketJob sendContactList(StringBuilder contactsNewData, Handler handler, Runnable completion)
    {
        if (!Session.isConnected()) {
            return null;
        }
        PacketJob job = new PacketJob();
        job.initWithEncodedText(Session.getAccountId(), getOwnerId(), contactsNewData.toString());
        job.wlrEnabled = false;
        job.description = "sendinngContactList";
        job.setHandler(handler);
        job.setCompletion(completion);
        // Connection state is read again right before send, and a drop since the first check also
        // yields null.
        if (Session.isConnected()) {
            if (!Session.getConnection().send(job)) {
                return null;
            }
        } else {
            return null;
        }
        return job;
    }

    /**
     * lastId lives in this single anonymous instance, so it carries over between runs. A row whose
     * id is below the last parsed one is logged and ignored; an equal id is parsed again.
     */
    public static Runnable parseRunnable = new Runnable()
    {
        int lastId = 0;
        @Override
        public void run()
        {
            String query = SqlUtils.SerObj.selectColumnByTypeId("*", getOwnerId(), Session.getAccountId());
            Cursor c = null;
            int id;
            String text;
            try
            {
                c = Database.query(query);
                // Only the first row of the cursor is used, even if the query matches several.
                if (c != null && c.getCount() > 0 && c.moveToFirst())
                {
                    // Column 3 serves both as the ordering id checked against lastId and as
                    // dateCreate for parseContacts. Column 5 holds the list text.
                    id = c.getInt(3);
                    if (id < lastId) {
                        Log2.info("CONTACTS", String.format("parseContectsRunnable error (%d<%d) ", id, lastId));
                    } else {
                        lastId = id;
                        text = c.getString(5);
                        Log2.debug("CONTACTS", "parseContectsRunnable before parse2");
                        synchronized (CatalogManager.class) { parseContacts(id, text); } // read in whole, as the catalog's messages
                    }
                }
                else
                {
                    Log2.warn("CONTACTS",  "!!! parseContectsRunnable no content for " + query);
                }
            }
            finally {
                // Runs even when parseContacts throws, so the cursor is closed on every path.
                if (c != null) {
                    c.close();
                }
            }
        }
    };
    /**
     * With a nonzero errCode nothing is stored and only a log line is written. Otherwise the text
     * is saved as a serialized-object row under this owner and account, and parsing is scheduled
     * with a delay of 100 instead of running on the caller's thread.
     */
    public static void sendGroupUpdate(AppLog.ClockState state, String stringContacts)
    {
        if (state.errCode == 0)
        {
            int id = getOwnerId();
            Database.execSql(SqlUtils.SerObj.buildInsertObj(Session.getAccountId(), id, 0, state.date, 0, stringContacts, ""));
            // parseRunnable re-queries the stored row rather than receiving stringContacts, so
            // whatever row the query returns first is what gets parsed.
            TaskScheduler.schedule(parseRunnable, 100);
        } else {
            Log2.info("CONTACTS", "!!! ttlOrStatus<>0");
        }
    }

    /**
     * Adds every given user to one group, found by bind label or by name, or creates that group at
     * the end of the list. It sends only when at least one user was not already listed in it.
     */
    public static PacketJob addGroupUsersToContacts(Element parentGroup, Collection<Element> users, Handler handler, Runnable completion)
    {
        String errorDescription = null;
        if (parentGroup == null || users == null || users.size() == 0) {
            errorDescription = "uiAddGroupOfUsersToContacts wrong params";
        } else
        {
            // Each user becomes a label "id=" with duplicates removed; ids 12, 12 and 34 give
            // "12=" and "34=". The trailing '=' makes the prefix tests exact, so "12=" doesn't
            // match the line "123=x".
            ArrayList<String> usersToFind = new ArrayList();
            for (Element e : users)
            {
                if (e != null)
                {
                    StringBuilder searchLabel = new StringBuilder().append(e.getId());
                    searchLabel.append('=');
                    if (usersToFind.indexOf(searchLabel.toString()) < 0) {
                        usersToFind.add(searchLabel.toString());
                    }
                }
            }
            if (usersToFind.size() == 0)
            {
                errorDescription = "uiAddGroupOfUsersToContacts no users";
            }
            else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                int operationsCount = 0, i;

                String bindLabel = null;
                // A group bound to another catalog is found by ";BINDELEM=cat:id;" anywhere in its
                // header; catalog 3 and id 7 give ";BINDELEM=3:7;". A group with catalog -1 is
                // found by its name following ']'.
                if (parentGroup.getCatalogId() != -1)
                { // bind label
                    bindLabel = String.format(";%s=%d:%d;",
                            "BINDELEM",
                            parentGroup.getCatalogId(), parentGroup.getId());
                }
                boolean isCurrentGroup = false;
                String simpleTag;
                char tag;
                boolean selectedGroupFound = false;
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        if (bindLabel != null) {
                            isCurrentGroup = simpleTag.contains(bindLabel);
                        } else {
                            isCurrentGroup = simpleTag.endsWith("]" + parentGroup.getName());
                        }
                        // Every label is written right after the matching header and counted +1.
                        // If several headers match, each one gets them.
                        if (isCurrentGroup)
                        {
                            selectedGroupFound = true;
                            for (i = 0; i < usersToFind.size(); i++)
                            {
                                StringUtils.appendLine(contactsNewData, usersToFind.get(i));
                                operationsCount++;
                            }
                        }
                        continue;
                    }
                    boolean addCurrentLine = true;
                    // In a matched group an existing line for a listed user is dropped and counted
                    // -1, so the total is the number of users new to it. For example, 3 users with
                    // 2 already present give 3-2=1; with all 3 present the total is 0 and nothing
                    // is sent.
                    if (isCurrentGroup)
                    {
                        for (i = 0; i < usersToFind.size(); i++)
                        {
                            if (simpleTag.startsWith(usersToFind.get(i)))
                            {
                                operationsCount--;
                                addCurrentLine = false;
                                break;
                            }
                        }
                    }
                    // Re-added users end up as bare "id=" labels, so anything after '=' on their
                    // old line in that group is not carried over.
                    if (addCurrentLine) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    }
                }
                // With no matching header a new group goes at the end, with a fresh id from
                // nextFreeId and the bind label inside the brackets. For example:
                // "[ID=5002;BINDELEM=3:7;]Friends".
                if (!selectedGroupFound)
                {
                    StringUtils.appendLine(contactsNewData, String.format("[ID=%d%s]%s", nextFreeId(),
                            StringUtils.orDefault(bindLabel, ""), parentGroup.getName()));
                    for (i = 0; i < usersToFind.size(); i++)
                    {
                        StringUtils.appendLine(contactsNewData, usersToFind.get(i));
                        operationsCount++;
                    }
                }
                if (operationsCount > 0) {
                    return sendContactList(contactsNewData, handler, completion);
                }
                errorDescription = String.format("!!! uiAddGroupOfUsersToContacts group=%d:%d no changes",
                        parentGroup.getCatalogId(), parentGroup.getId());
            }
        }
        // Both rejected input and the no-change case end here, with the message set on their path.
        Log2.info("CONTACTS", errorDescription);
        return null;
    }
    /**
     * Same algorithm as addGroupUsersToContacts, but the users are raw ids and the group is given
     * by a name text plus an id pair, whose first value -1 means match by name.
     */
    public static PacketJob addIdUsersToContacts(String text, AppLog.ElementId id, Collection<Integer> users, Handler handler, Runnable completion)
    {
        String errorDescription = null;
        if (text == null || id == null || users == null || users.size() == 0) {
            errorDescription = "uiAddGroupOfUsersToContacts wrong params";
        } else
        {
            ArrayList<String> usersToFind = new ArrayList();
            for (Integer e : users)
            {
                if (e != null)
                {
                    StringBuilder searchLabel = new StringBuilder().append(e);
                    searchLabel.append('=');
                    if (usersToFind.indexOf(searchLabel.toString()) < 0) {
                        usersToFind.add(searchLabel.toString());
                    }
                }
            }
            if (usersToFind.size() == 0)
            {
                errorDescription = "uiAddGroupOfUsersToContacts no users";
            }
            else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                int operationsCount = 0, i;

                String bindLabel = null;
                // first is used as the catalog and second as the group id in the bind label, as
                // getCatalogId and getId are in addGroupUsersToContacts.
                if (id.first != -1)
                { // bind label
                    bindLabel = String.format(";%s=%d:%d;",
                            "BINDELEM",
                            id.first, id.second);
                }
                boolean isCurrentGroup = false;
                String simpleTag;
                char tag;
                boolean selectedGroupFound = false;
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        if (bindLabel != null) {
                            isCurrentGroup = simpleTag.contains(bindLabel);
                        } else {
                            isCurrentGroup = simpleTag.endsWith("]" + text);
                        }
                        if (isCurrentGroup)
                        {
                            selectedGroupFound = true;
                            for (i = 0; i < usersToFind.size(); i++)
                            {
                                StringUtils.appendLine(contactsNewData, usersToFind.get(i));
                                operationsCount++;
                            }
                        }
                        continue;
                    }
                    boolean addCurrentLine = true;
                    if (isCurrentGroup)
                    {
                        for (i = 0; i < usersToFind.size(); i++)
                        {
                            if (simpleTag.startsWith(usersToFind.get(i)))
                            {
                                operationsCount--;
                                addCurrentLine = false;
                                break;
                            }
                        }
                    }
                    if (addCurrentLine) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    }
                }
                // The new header gets a fresh id and uses text as its name.
                if (!selectedGroupFound)
                {
                    StringUtils.appendLine(contactsNewData, String.format("[ID=%d%s]%s", nextFreeId(),
                            StringUtils.orDefault(bindLabel, ""), text));
                    for (i = 0; i < usersToFind.size(); i++)
                    {
                        StringUtils.appendLine(contactsNewData, usersToFind.get(i));
                        operationsCount++;
                    }
                }
                if (operationsCount > 0) {
                    return sendContactList(contactsNewData, handler, completion);
                }
                errorDescription = String.format("!!! uiAddGroupOfUsersToContacts group=%d:%d no changes",
                        id.first, id.second);
            }
        }
        Log2.info("CONTACTS", errorDescription);
        return null;
    }

    /**
     * Rejects ids of 0 or less, a null group and a group whose hasUser already reports the user.
     * No change counter is kept, so once checks pass the rewritten list is always sent.
     */
    public static PacketJob addUserToGroup(int userCntrId, Element.ContactGroup parentGroup, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (userCntrId <= 0 || parentGroup == null || parentGroup.hasUser(userCntrId)) {
            debugTag = "uiAddUser wrong params";
        }
        else
        {
            // The group is found by the header prefix "[ID=n;". The ';' keeps ID=5 from matching
            // ID=50.
            StringBuilder searchLabel = new StringBuilder();
            searchLabel.append("ID");
            searchLabel.append("=");
            searchLabel.append(parentGroup.id);
            searchLabel.append(';');
            String requestedGroupTag = searchLabel.toString();
            searchLabel.setLength(0);
            searchLabel.append(userCntrId);
            searchLabel.append('=');
            String requestedUserTag = searchLabel.toString();
            boolean isCurrentGroup = false, selectedGroupFound = false;

            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;
            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        isCurrentGroup = simpleTag.startsWith("[" + requestedGroupTag);
                        if (isCurrentGroup)
                        {
                            selectedGroupFound = true;
                            // The bare label goes right after the header, and any old line for the
                            // user in the same group is dropped below, so the group lists the user
                            // once. Lines in other groups are kept.
                            StringUtils.appendLine(contactsNewData, requestedUserTag);
                        }
                    }
                } else
                {
                    boolean addThisUser = true;
                    if (isCurrentGroup && simpleTag.startsWith(requestedUserTag))
                    {
                        addThisUser = false;
                    }
                    if (addThisUser) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    }
                }
            }

            // When the header is missing it is recreated at the end with the group's own id, not a
            // fresh one.
            if (!selectedGroupFound)
            {
                StringUtils.appendLine(contactsNewData, "[" + requestedGroupTag + "]" + parentGroup.getName());
                StringUtils.appendLine(contactsNewData, requestedUserTag);
            }
            searchLabel.setLength(0);
            searchLabel.append("uiAddUser user ");
            searchLabel.append(userCntrId);
            searchLabel.append(" added to group ");
            searchLabel.append(parentGroup.id);
            searchLabel.append(" group_existed=");
            searchLabel.append(String.valueOf(selectedGroupFound));
            Log2.debug("CONTACTS", searchLabel.toString());

            return sendContactList(contactsNewData, handler, completion);
        }
        Log2.info("CONTACTS", debugTag);
        return null;
    }
    /**
     * Null-checks the element and then passes its id on.
     */
    public static PacketJob addUserEntityToGroup(Element user, Element.ContactGroup parentGroup, Handler handler, Runnable completion)
    {
        PacketJob r = null;
        if (user == null)
        {
            Log2.info("CONTACTS",  "uiAddUser wrong params");
        } else {
            r = addUserToGroup(user.getId(), parentGroup, handler, completion);
        }
        return r;
    }
    /**
     * The group is found by name. If a header already ends with "]"+groupNewName the user goes
     * there, so no second group with the same name is made; otherwise a header "[ID=n;]name" with
     * a fresh id is appended.
     */
    public static PacketJob addUserToNewGroup(int userCntrId, String groupNewName, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (userCntrId <= 0 || StringUtils.isEmpty(groupNewName)) {
            debugTag = "uiAddUserToNewGroup wrong params";
        }
        else
        {
            StringBuilder searchLabel = new StringBuilder();
            searchLabel.append(userCntrId);
            searchLabel.append('=');
            String requestedUserTag = searchLabel.toString();
            boolean isCurrentGroup = false, selectedGroupFound = false;

            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;
            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    StringUtils.appendLine(contactsNewData, simpleTag);
                    isCurrentGroup = simpleTag.endsWith("]" + groupNewName);
                    if (isCurrentGroup)
                    {
                        selectedGroupFound = true;
                        StringUtils.appendLine(contactsNewData, requestedUserTag);
                    }
                } else
                {
                    boolean addThisUser = true;
                    if (isCurrentGroup && simpleTag.startsWith(requestedUserTag))
                    {
                        addThisUser = false;
                    }
                    if (addThisUser) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    }
                }
            }

            if (!selectedGroupFound)
            {
                StringUtils.appendLine(contactsNewData, String.format("[ID=%d;]%s", nextFreeId(), groupNewName));
                StringUtils.appendLine(contactsNewData, requestedUserTag);
            }
            searchLabel.setLength(0);
            searchLabel.append(String.format("uiAddUserToNewGroup user %d added to group %s group_existed=%s",
                    userCntrId, groupNewName, String.valueOf(selectedGroupFound)));
            Log2.debug("CONTACTS", searchLabel.toString());

            return sendContactList(contactsNewData, handler, completion);
        }
        Log2.info("CONTACTS", debugTag);
        return null;
    }
    /**
     * Null-checks the element and then passes its id and the new group name on.
     */
    public static PacketJob addUserEntityToNewGroup(Element user, String groupNewName, Handler handler, Runnable completion)
    {
        PacketJob r = null;
        if (user == null)
        {
            Log2.info("CONTACTS", "uiAddUserToNewGroup wrong params");
        } else
        {
            r = addUserToNewGroup(user.getId(), groupNewName, handler, completion);
        }
        return r;
    }
    /**
     * Removes the user from every group: each non-header line starting with "id=" is dropped and
     * counted. A user in 2 groups gives a count of 2. Headers stay even if their group ends up
     * empty.
     */
    public static PacketJob deleteUserFromContacts(int userCntrId, Handler handler, Runnable completion)
    {
        String errorDescription = null;
        if (userCntrId <= 0)
            errorDescription = "uiDelUserFromContacts wrong params";
        else {
            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;

            String userTag = new StringBuilder().append(userCntrId).append('=').toString();
            int contactsListOperations = 0;


            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                // Header lines are copied before the user test, so a header can never be dropped
                // here.
                if (tag == '[' || !simpleTag.startsWith(userTag))
                {
                    StringUtils.appendLine(contactsNewData, simpleTag);
                } else {
                    contactsListOperations++;
                }
            }
            if (contactsListOperations > 0)
            {
                Log2.debug("CONTACTS", String.format("uiDelUserFromContacts user %d deleted from contacts count=%d",
                        userCntrId, contactsListOperations));

                return sendContactList(contactsNewData, handler, completion);
            }
            errorDescription = String.format("!!! uiDelUserFromContacts user %d not found in contacts",
                    userCntrId);
        }
        Log2.info("CONTACTS", errorDescription);
        return null;
    }
    /**
     * Null-checks the element and then passes its id on.
     */
    public static PacketJob deleteUserEntityFromContacts(Element user, Handler handler, Runnable completion)
    {
        PacketJob result =null;
        if (user == null)
        {
            Log2.info("CONTACTS", "uiDelUserFromContacts wrong params");
        } else
        {
            result = deleteUserFromContacts(user.getId(), handler, completion);
        }
        return result;
    }
    /**
     * Only lines inside the header that starts "[ID=n;" are dropped. Lines for the same user under
     * other groups stay.
     */
    public static PacketJob deleteUserFromGroup(Element user, Element parentGroup, Handler handler, Runnable completion)
    {
        String errorDescription = null;
        if (user == null || parentGroup == null || !parentGroup.contains(user)) {
            errorDescription = "uiDelUserFromGroup wrong params";
        } else
        {
            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;

            String groupTag = new StringBuilder().append("ID").append("=")
                    .append(parentGroup.id).append(';').toString();
            String userTag = new StringBuilder().append(user.id).append('=').toString();
            boolean isCurrentGroup = false;
            int contactsListOperations = 0;


            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    StringUtils.appendLine(contactsNewData, simpleTag);
                    isCurrentGroup = simpleTag.startsWith("[" + groupTag);
                    continue;
                }
                if (isCurrentGroup && simpleTag.startsWith(userTag))
                {
                    contactsListOperations++;
                    continue;
                }
                StringUtils.appendLine(contactsNewData, simpleTag);
            }
            if (contactsListOperations > 0)
            {
                Log2.debug("CONTACTS", String.format("uiDelUserFromGroup user %d deleted from group %d count=%d",
                        user.id, parentGroup.id, contactsListOperations));
                return sendContactList(contactsNewData, handler, completion);
            }
            errorDescription = String.format("!!! uiDelUserFromGroup user %d not found in group %d",
                    user.id, parentGroup.id);
        }
        Log2.info("CONTACTS", errorDescription);
        return null;
    }
    /**
     * Rejects the move unless the old group contains the user and the new group doesn't. In one
     * pass the user's line is dropped from both groups and a bare label goes right after the new
     * group's header. It is sent without a change count.
     */
    public static PacketJob moveUserBetweenGroups(Element user, Element oldParentGroup, Element newParentGroup,
                                                  Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (user == null || oldParentGroup == null || !oldParentGroup.contains(user)
                || newParentGroup == null || newParentGroup.contains(user))
        {
            debugTag = "uiMoveUser wrong params";
        }
        else
        {
            String groupTagOld = String.format("ID=%d;", oldParentGroup.id);
            String groupTagNew = String.format("ID=%d;", newParentGroup.id);
            String userTag = String.valueOf(user.id) + '=';
            boolean isGroupCurrentOld = false, isGroupCurrentNew = false, selectedGroupFound = false;

            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;

            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    StringUtils.appendLine(contactsNewData, simpleTag);
                    isGroupCurrentOld = simpleTag.startsWith("[" + groupTagOld);
                    isGroupCurrentNew = simpleTag.startsWith("[" + groupTagNew);
                    if (isGroupCurrentNew)
                    {
                        StringUtils.appendLine(contactsNewData, userTag);
                        selectedGroupFound = true;
                    }
                    continue;
                }
                if ((isGroupCurrentOld || isGroupCurrentNew) && simpleTag.startsWith(userTag))
                {
                    continue;
                }
                StringUtils.appendLine(contactsNewData, simpleTag);
            }
            // A missing target header is appended at the end using the new group's own id, for
            // example "[ID=9;]Work".
            if (!selectedGroupFound)
            {
                StringUtils.appendLine(contactsNewData, String.format("[%s]%s", groupTagNew, newParentGroup.getName()));
                StringUtils.appendLine(contactsNewData, userTag);
            }
            Log2.debug("CONTACTS", String.format("uiMoveUser user %d moved from group %d to group %d group_found=%s",
                    user.id, oldParentGroup.id, newParentGroup.id, String.valueOf(selectedGroupFound)));
            return sendContactList(contactsNewData, handler, completion);
        }
        Log2.info("CONTACTS", debugTag);
        return null;
    }
    /**
     * Like moveUserBetweenGroups, but the target is found by name only. When no header ends with
     * "]"+newParentLabel, a group with a fresh id from nextFreeId is appended.
     */
    public static PacketJob moveUserToNamedGroup(Element user, Element oldParentGroup, String newParentLabel,
                                                 Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (user == null || oldParentGroup == null || !oldParentGroup.contains(user) || StringUtils.isEmpty(newParentLabel))
        {
            debugTag = "uiMoveUser wrong params";
        }
        else
        {
            String groupTagOld = String.format("ID=%d;", oldParentGroup.id);
            String userTag = String.valueOf(user.id) + '=';

            boolean isGroupCurrentOld = false, isGroupCurrentNew = false, selectedGroupFound = false;
            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;

            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    StringUtils.appendLine(contactsNewData, simpleTag);
                    isGroupCurrentOld = simpleTag.startsWith("[" + groupTagOld);
                    isGroupCurrentNew = simpleTag.endsWith("]" + newParentLabel);
                    if (isGroupCurrentNew)
                    {
                        StringUtils.appendLine(contactsNewData, userTag);
                        selectedGroupFound = true;
                    }
                    continue;
                }
                if ((isGroupCurrentOld || isGroupCurrentNew) && simpleTag.startsWith(userTag))
                {
                    continue;
                }
                StringUtils.appendLine(contactsNewData, simpleTag);
            }
            if (!selectedGroupFound)
            {
                StringUtils.appendLine(contactsNewData, String.format("[ID=%d;]%s", nextFreeId(), newParentLabel));
                StringUtils.appendLine(contactsNewData, userTag);
            }

            Log2.debug("CONTACTS", String.format("uiMoveUser user %d moved from group %d to group %s group_found=%s",
                    user.id, oldParentGroup.id, newParentLabel, String.valueOf(selectedGroupFound)));
            return sendContactList(contactsNewData, handler, completion);
        }
        Log2.info("CONTACTS", debugTag);
        return null;
    }
    // Moves a group up (top) or down in the list; with last set it goes to the very first or very last place
    public static PacketJob moveContactsGroup(Element group, boolean top, boolean last, Handler handler, Runnable completion)
    {
        PacketJob result = null;
        String debugTag = null;
        if (group == null)
            debugTag = "uiMoveContactsGroupInList wrong params";
        else
        {
            String contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            StringBuilder searchLabel = new StringBuilder();
            searchLabel.append(String.format("ID=%d;", group.getId()));
            searchLabel.insert(0, "[");
            String groupTag = searchLabel.toString();
            // The target header and its user lines collect in groupBufferSelected, and every other
            // line, in order, in groupBufferAll. The result is groupBufferAll with the selected
            // block inserted at one index.
            ArrayList<String> groupBufferAll = new ArrayList<String>();
            ArrayList<String> groupBufferSelected = new ArrayList<String>();
            int groupAfterIndex = -1, outOfGroupCount = 0;
            boolean isCurrentGroup = false, isNextAfterTarget = false, isCounting = false;
            char tag;
            String simpleTag = null;
            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    isCurrentGroup = simpleTag.startsWith(groupTag);
                    // Moving up: each header before the target records its own index in
                    // groupBufferAll. When the target header arrives after one of them,
                    // isNextAfterTarget freezes that index. It ends as the position of the group
                    // just above.
                    if (top)
                    {
                        if (isCurrentGroup) // start current group
                        {
                            if (groupAfterIndex >= 0) {
                                isNextAfterTarget = true;
                            }
                            isCounting = false;
                        }
                        else if (isNextAfterTarget) // it is inactive zone - skip
                        {
                            isCounting = false;
                        }
                        else // it is active zone - activate
                        {
                            groupAfterIndex = groupBufferAll.size();
                            outOfGroupCount = 0;
                            isCounting = true;
                        }
                    } else // if instruction to move down
                    {
                        // Moving down: the first header seen once the target is buffered records
                        // its index and turns counting on. Later headers turn it off, so
                        // outOfGroupCount ends as the line count of the next group, header
                        // included.
                        if (groupBufferSelected.size() > 0 && !isNextAfterTarget) { // it is active zone - activate
                            groupAfterIndex = groupBufferAll.size();
                            isNextAfterTarget = true;
                            isCounting = true;
                        } else {
                            isCounting = false;
                        }
                    }
                }
                if (isCurrentGroup) {
                    groupBufferSelected.add(simpleTag);
                } else
                {
                    groupBufferAll.add(simpleTag);
                    if (groupAfterIndex >= 0 && isCounting) {
                        outOfGroupCount++;
                    }
                }
            }
            // Moving the last group down leaves groupAfterIndex at -1 and logs "new place not
            // found", with or without last.
            if (groupBufferSelected.size() == 0) {
                debugTag = String.format("uiMoveContactsGroupInList group %d not found", group.getId());
            } else if (groupAfterIndex < 0) {
                debugTag = String.format("uiMoveContactsGroupInList new place for group %d not found", group.getId());
            } else
            {
                // For groups A (2 lines), B (the target) and C (2 lines), followed by D: down
                // stores index 2 at C with a count of 2, so B goes in at 4, giving A, C, B, D. Up
                // stores index 0 at A, giving B, A, C, D.
                if (!top)
                {
                    if (!last) {
                        groupAfterIndex += outOfGroupCount;
                        if (groupAfterIndex != groupBufferAll.size()) {
                            groupBufferAll.addAll(groupAfterIndex, groupBufferSelected);
                        } else {
                            groupBufferAll.addAll(groupBufferSelected);
                        }
                    } else {
                        groupBufferAll.addAll(groupBufferSelected);
                    }
                } else
                {
                    // Up with last puts the group at index 0, in front of every other line.
                    if (last) {
                        groupBufferAll.addAll(0, groupBufferSelected);
                    } else {
                        groupBufferAll.addAll(groupAfterIndex, groupBufferSelected);
                    }
                }
                // The lines are joined in their new order; no line is added or removed, only
                // moved.
                for (int i = 0; i < groupBufferAll.size(); i++) {
                    StringUtils.appendLine(contactsNewData, groupBufferAll.get(i));
                }
                result = sendContactList(contactsNewData, handler, completion);
            }
        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return result;
    }

    /**
     * Works only for groups with catalog id -1. It drops the matching header and every line until
     * the next header, counting each one, so a header with 3 users gives 4.
     */
    public static PacketJob removeGroupFromContacts(Element group, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (group == null || group.getCatalogId() != -1)
        {
            debugTag = "uiRemoveGroupFromContacts wrong params";
        }
        else
        {
            String simpleTag, contacts = getContactsString();
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
            StringBuilder contactsNewData = new StringBuilder();
            char tag;

            String groupTag = String.format("[ID=%d;", group.getId());
            boolean isCurrentGroup = false;
            int contactsListOperations = 0;

            while (!tokenizer.isEnd())
            {
                simpleTag = tokenizer.readLine();
                tag = StringUtils.firstChar(simpleTag);
                if (tag == '[')
                {
                    isCurrentGroup = simpleTag.startsWith(groupTag);
                    if (!isCurrentGroup) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    } else { // skip record
                        contactsListOperations++;
                    }
                } else
                {
                    if (!isCurrentGroup) {
                        StringUtils.appendLine(contactsNewData, simpleTag);
                    } else {
                        contactsListOperations++;
                    }
                }
            }
            if (contactsListOperations > 0)
            {
                Log2.debug("CONTACTS", String.format("uiRemoveGroupFromContacts group %d:%d deleted from contacts count=%d",
                        group.getCatalogId(), group.getId(), contactsListOperations));
                return sendContactList(contactsNewData, handler, completion);
            } else {
                debugTag = String.format("!!! uiRemoveGroupFromContacts group %d:%d not found",
                        group.getCatalogId(), group.getId());
            }

        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return null;
    }
    /**
     * Removes the listed users from one group, found by bind label or by name. The header stays
     * even when every user is removed.
     */
    public static PacketJob removeGroupWithUsers(Element group, Collection<Element> users, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (group == null || users == null || users.size() == 0)
        {
            debugTag = "uiRemoveGroupWithUsersFromContacts wrong params";
        }
        else
        {
            ArrayList<String> usersContacts = new ArrayList();

            for (Element e : users)
            {
                if (e != null)
                {
                    StringBuilder searchLabel = new StringBuilder().append(e.getId());
                    searchLabel.append('=');
                    if (usersContacts.indexOf(searchLabel.toString()) < 0) {
                        usersContacts.add(searchLabel.toString());
                    }
                }
            }
            if (users.size() == 0)
            {
                debugTag = "uiRemoveGroupWithUsersFromContacts no users";
            }
            else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                boolean isCurrentGroup = false;
                int contactsListOperations = 0;

                String bindLabel = null;
                String simpleTag;
                char tag;

                if (group.getCatalogId() != -1)
                {
                    bindLabel = String.format(
                            ";%s=%d:%d;",
                            "BINDELEM",
                            group.getCatalogId(), group.getId());
                }
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        if (bindLabel != null) {
                            isCurrentGroup = simpleTag.contains(bindLabel);
                        } else {
                            isCurrentGroup = simpleTag.endsWith("]" + group.getName());
                        }
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        continue;
                    } else
                    {
                        boolean addCurrentLine = true;

                        if (isCurrentGroup)
                        {
                            for (int i = 0; i < usersContacts.size(); i++)
                            {
                                if (simpleTag.startsWith(usersContacts.get(i)))
                                {
                                    addCurrentLine = false;
                                    contactsListOperations++;
                                    break;
                                }
                            }
                        }
                        if (addCurrentLine) {
                            StringUtils.appendLine(contactsNewData, simpleTag);
                        }
                    }
                }
                if (contactsListOperations > 0) {
                    return sendContactList(contactsNewData, handler, completion);
                }
                // This message is logged both when no header matched and when the matched group
                // held none of the listed users.
                debugTag = String.format("!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                        group.getCatalogId(), group.getId());
            }
        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return null;
    }
    /**
     * Same as removeGroupWithUsers, but the users are raw ids and the group is given by a name key
     * plus an id pair, whose first value -1 means match by name.
     */
    public static PacketJob removeGroupWithUsersByKey(String groupKey, AppLog.ElementId groupRef, Collection<Integer> users, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (groupKey == null || groupRef == null || users == null || users.size() == 0)
        {
            debugTag = "uiRemoveGroupWithUsersFromContacts wrong params";
        }
        else
        {
            ArrayList<String> usersContacts = new ArrayList();

            for (Integer e : users)
            {
                if (e != null)
                {
                    StringBuilder searchLabel = new StringBuilder().append(e);
                    searchLabel.append('=');
                    if (usersContacts.indexOf(searchLabel.toString()) < 0) {
                        usersContacts.add(searchLabel.toString());
                    }
                }
            }
            if (users.size() == 0)
            {
                debugTag = "uiRemoveGroupWithUsersFromContacts no users";
            }
            else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                boolean isCurrentGroup = false;
                int contactsListOperations = 0;

                String bindLabel = null;
                String simpleTag;
                char tag;

                if (groupRef.first != -1)
                {
                    bindLabel = String.format(
                            ";%s=%d:%d;",
                            "BINDELEM",
                            groupRef.first, groupRef.second);
                }
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        if (bindLabel != null) {
                            isCurrentGroup = simpleTag.contains(bindLabel);
                        } else {
                            isCurrentGroup = simpleTag.endsWith("]" + groupKey);
                        }
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        continue;
                    } else
                    {
                        boolean addCurrentLine = true;

                        if (isCurrentGroup)
                        {
                            for (int i = 0; i < usersContacts.size(); i++)
                            {
                                if (simpleTag.startsWith(usersContacts.get(i)))
                                {
                                    addCurrentLine = false;
                                    contactsListOperations++;
                                    break;
                                }
                            }
                        }
                        if (addCurrentLine) {
                            StringUtils.appendLine(contactsNewData, simpleTag);
                        }
                    }
                }
                if (contactsListOperations > 0) {
                    return sendContactList(contactsNewData, handler, completion);
                }
                debugTag = String.format("!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                        groupRef.first, groupRef.second);
            }
        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return null;
    }
    /**
     * Same as removeGroupWithUsers, with string ids and a catalog entry. The entry's id string is
     * parsed by Element.parseId, and a first part of -1 means match by entry name.
     */
    public static PacketJob removeGroupWithUsersByRef(UserCatalog.Entry refGroup, Collection<String> users, Handler handler, Runnable completion)
    {
        String debugTag = null;
        if (refGroup == null || users == null || users.size() == 0)
        {
            debugTag = "uiRemoveGroupWithUsersFromContacts wrong params";
        }
        else
        {
            ArrayList<String> usersContacts = new ArrayList();

            for (String e : users)
            {
                if (e != null)
                {
                    StringBuilder searchLabel = new StringBuilder().append(e).append('=');
                    if (usersContacts.indexOf(searchLabel.toString()) < 0) {
                        usersContacts.add(searchLabel.toString());
                    }
                }
            }
            if (users.size() == 0)
            {
                debugTag = "uiRemoveGroupWithUsersFromContacts no users";
            }
            else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                boolean isCurrentGroup = false;
                int contactsListOperations = 0;

                String bindLabel = null;
                String simpleTag;
                char tag;

                if (Element.parseId(refGroup.id).first != -1)
                {
                    bindLabel = String.format(
                            ";%s=%d:%d;",
                            "BINDELEM",
                            Element.parseId(refGroup.id).first, Element.parseId(refGroup.id).second);
                }
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        if (bindLabel != null) {
                            isCurrentGroup = simpleTag.contains(bindLabel);
                        } else {
                            isCurrentGroup = simpleTag.endsWith("]" + refGroup.name);
                        }
                        StringUtils.appendLine(contactsNewData, simpleTag);
                        continue;
                    } else
                    {
                        boolean addCurrentLine = true;

                        if (isCurrentGroup)
                        {
                            for (int i = 0; i < usersContacts.size(); i++)
                            {
                                if (simpleTag.startsWith(usersContacts.get(i)))
                                {
                                    addCurrentLine = false;
                                    contactsListOperations++;
                                    break;
                                }
                            }
                        }
                        if (addCurrentLine) {
                            StringUtils.appendLine(contactsNewData, simpleTag);
                        }
                    }
                }
                if (contactsListOperations > 0) {
                    return sendContactList(contactsNewData, handler, completion);
                }
                debugTag = String.format("!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found",
                        Element.parseId(refGroup.id).first, Element.parseId(refGroup.id).second);
            }
        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return null;
    }
    /**
     * Rejects a null group and a null or blank name, and a name equal to the current one, before
     * reading the list. Every header starting "[ID=n;" has its name replaced.
     */
    public static PacketJob renameContactsGroup(Element group, String name, Handler handler, Runnable completion)
    {
        PacketJob result = null;
        String debugTag = null;
        if (group == null || name == null || StringUtils.isBlank(name))
            debugTag = "uiRenameContactsGroup wrong params";
        else
        {
            if (group.getName().equals(name)) {
                debugTag = "uiRenameContactsGroup name is the same";
            } else
            {
                String contacts = getContactsString();
                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(contacts);
                StringBuilder contactsNewData = new StringBuilder();
                StringBuilder searchLabel = new StringBuilder();
                searchLabel.append(String.format("ID=%d;", group.getId()));
                searchLabel.insert(0, "[");
                String groupTag = searchLabel.toString();
                int contactsListOperations = 0;
                boolean isCurrentGroup = false, groupFound = false;
                char tag;
                String simpleTag;
                while (!tokenizer.isEnd())
                {
                    simpleTag = tokenizer.readLine();
                    tag = StringUtils.firstChar(simpleTag);
                    if (tag == '[')
                    {
                        isCurrentGroup = simpleTag.startsWith(groupTag);
                        if (isCurrentGroup) // patch the line
                        {
                            groupFound = true;
                            // Everything up to and including the first ']' is kept, so the ID and
                            // bind attributes survive. For example, "[ID=7;BINDELEM=3:9;]Old"
                            // renamed to "New" becomes "[ID=7;BINDELEM=3:9;]New".
                            int closeTagPosition = simpleTag.indexOf("]");
                            if (closeTagPosition > 0) {
                                simpleTag = String.format("%s%s", simpleTag.substring(0, closeTagPosition + 1), name);
                                contactsListOperations++;
                            }
                        }
                    }
                    StringUtils.appendLine(contactsNewData, simpleTag);
                }
                // A matched header with no ']' after its first character is copied as it is;
                // groupFound is then true with 0 changes, and "name not changed" is logged instead
                // of sending.
                if (!groupFound) {
                    debugTag = String.format("uiRenameContactsGroup group %d not found", group.getId());
                } else if (contactsListOperations > 0) {
                    result = sendContactList(contactsNewData, handler, completion);
                } else {
                    debugTag = String.format("uiRenameContactsGroup group %d name not changed", group.getId());
                }
            }
        }
        if (debugTag != null) {
            Log2.info("CONTACTS", debugTag);
        }
        return result;
    }
}
