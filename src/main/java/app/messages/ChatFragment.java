package app.messages;

/**
 * The chat with a user as a fragment of its own, under the name the user page's messages tab (MessagesFragment)
 * extends; the chat itself is {@link AppConfig}, the name its loader and menus use.
 */
public class ChatFragment extends AppConfig {
}
