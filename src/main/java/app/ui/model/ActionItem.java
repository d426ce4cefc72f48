/*
 * Value holder for an action's title, icon name, id and JSON action payload, with fields set once.
 * Its string form is JSON-like.
 */
package app.ui.model;

import org.json.JSONObject;

public class ActionItem {
    public final String title;
    public final String icon;
    public final String actionId;
    public final JSONObject action;

    public ActionItem(String title, String icon, String actionId, JSONObject action) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
        this.action = action;
    }

    @Override
    public String toString() {
        // Values are concatenated without escaping, so a quote inside a title appears raw. action
        // is printed through JSONObject.toString without surrounding quotes.
        return "{\n"
                + "\"title\": \"" + title + "\" ,\n"
                + " \"icon\": \"" + icon + "\" ,\n"
                + " \"actionId\": \"" + actionId + "\" ,\n"
                + " \"action\": " + action + ",\n"
                + "}";
    }
}
