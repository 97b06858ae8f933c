package com.dordevio.tlkj.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Stored by ActiveAndroid in the table "User". The same fields also receive server data parsed by
 * Gson.
 */
@Table(name = "User")
public class User extends Model {

    /**
     * Returns the first stored row, or null when there is none. NoticeService sends no poll while
     * this is null.
     */
    public static User getUserFromDb() {
        return new Select()
                .from(User.class)
                .executeSingle();
    }

    /**
     * Removes every User row, not only the current one.
     */
    public static void deleteUser() {
        new Delete().from(User.class).execute();
    }

    public class UserResult extends BaseModel {
        @SerializedName("result")
        public List<User> list;
    }

    @Column(name = "name")
    public String name;
    @Column(name = "uid")
    public String uid;
    @Column(name = "Score")
    public String Score;
    @Column(name = "photo")
    public String photo;
    @Column(name = "ldbh")
    public String ldbh;
    @Column(name = "email")
    public String email;
    @Column(name = "tel")
    public String tel;
    @Column(name = "xmmc")
    public String xmmc;
    @Column(name = "sex")
    public String sex;
    @Column(name = "ldmc")
    public String ldmc;
    @Column(name = "unitid")
    public String unitid;
    @Column(name = "roomid")
    public String roomid;
    @Column(name = "signed")
    public String signed;
    @Column(name = "note")
    public String note;
    @Column(name = "ifrent")
    public String ifrent;
    @Column(name = "xmadd")
    public String xmadd;

    @Column(name = "lastLogInTime")
    public String lastLogInTime;

    @Column(name = "localPwd")
    public String localPwd;
}
