// Stands in for ActiveAndroid's Select query: new Select().from(Class).executeSingle().
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {

    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
