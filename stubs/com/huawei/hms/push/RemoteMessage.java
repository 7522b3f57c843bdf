// Stand-in for HMS Push's RemoteMessage: the data of one received message, as the JSON text HMS hands over.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
