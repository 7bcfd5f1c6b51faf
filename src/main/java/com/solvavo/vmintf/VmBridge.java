/*
 * Contract through which callers drive a running VM. It covers edits to widget child lists,
 * attaching and detaching a VmMessenger, attaching libraries and a library callback, and
 * exchanging JSON strings. It also covers looking up script functions by name, dispatching Android
 * messages and fetching widget handles. isRunning lets callers check the VM's state before using
 * the rest.
 */
package com.solvavo.vmintf;

import android.os.Message;

import com.solvavo.api.ui.LuaWidget;
import com.solvavo.js.api.KonyJSONString;
import com.solvavo.libintf.Library;
import com.solvavo.libintf.LibraryCallback;
import com.solvavo.vm.Function;
import com.solvavo.vm.VmMessenger;

import java.util.ArrayList;

public interface VmBridge {
    void addChildWidget(LuaWidget luaWidget, LuaWidget luaWidget2);

    void addChildWidgets(LuaWidget luaWidget, ArrayList<LuaWidget> arrayList);

    void attachHandler(VmMessenger vmMessenger);

    void attachLibrary(Library library, int i, boolean z);

    boolean applyJson(KonyJSONString konyJSONString);

    void detachHandler(VmMessenger vmMessenger);

    void dispatchMessage(Message message);

    Function getFunction(String str);

    long getWidgetHandle(LuaWidget luaWidget, String str, boolean z);

    boolean isRunning();

    void removeChildWidget(LuaWidget luaWidget, LuaWidget luaWidget2);

    void sendJson(KonyJSONString konyJSONString);

    void setChildWidgets(LuaWidget luaWidget, ArrayList<LuaWidget> arrayList);

    void setLibraryCallback(LibraryCallback libraryCallback);
}
