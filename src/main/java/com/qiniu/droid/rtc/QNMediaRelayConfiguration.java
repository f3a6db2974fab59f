package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rooms a client relays its published media to, in the order added.
 */
public class QNMediaRelayConfiguration {
    public final List<String> mDestRooms = new ArrayList<>();

    public void addDestRoom(String roomName) {
        mDestRooms.add(roomName);
    }

    public List<String> getDestRooms() {
        return Collections.unmodifiableList(mDestRooms);
    }
}
