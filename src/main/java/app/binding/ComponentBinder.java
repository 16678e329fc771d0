/*
 * Contract for listing component names and binding a named component with a numberToBind count,
 * reporting failure as BindException.
 */
package app.binding;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentBinder {
    List<String> listComponentNames();
    void bindComponent(Context ctx, ComponentName name, int numberToBind) throws BindException;
}
