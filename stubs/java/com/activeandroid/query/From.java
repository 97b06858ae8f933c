// Stands in for ActiveAndroid's From clause: runs a Select or a Delete on one Model class's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** Delete: removes every row of the table. */
    public void execute() {
        if (mDelete) {
            Model.deleteAll(mType);
        }
    }

    /** Select: the first row as an object, or null when the table is empty. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        return (T) Model.loadFirst(mType);
    }
}
