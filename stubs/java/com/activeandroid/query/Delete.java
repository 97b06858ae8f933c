// Stands in for ActiveAndroid's Delete query: new Delete().from(Class).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {

    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
