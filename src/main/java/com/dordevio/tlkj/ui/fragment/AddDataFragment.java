/*
 * Collects a resident's name, building, unit, room and tenant flag and posts them to the server to
 * complete the account. When the host activity is created, the views are wired and the building
 * list is requested into mLdbhResult; both choice dialogs and submit read that list. The building
 * dialog stores an index in ldbhNumber and resets the unit choice. The unit dialog offers as many
 * units as the chosen entry's unitcount, and submit sends that entry's ldbh with the unit index
 * plus one. After a successful submit, or when the server returns an empty list, the stored user
 * is deleted and the login screen replaces this one.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.Ldbh;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.AddDataActivity;
import com.dordevio.tlkj.ui.activity.LoginActivity;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

public class AddDataFragment extends BaseFragment {

    /**
     * Host activity, set in onAttach; the cast there requires the fragment to be attached to an
     * AddDataActivity, otherwise a ClassCastException is thrown.
     */
    private AddDataActivity mAddDataActivity;
    private EditText mNameEditText;
    private Button mLdbhButton;
    private Button mDybhButton;
    private EditText mRoomEditText;
    private RadioGroup mRadioGroup;
    private Button mButton;
    /**
     * Building list parsed from the server response; it is null until fillDataFromNet's handler
     * runs, and it is indexed by ldbhNumber.
     */
    private Ldbh.LdbhResult mLdbhResult;

    public AddDataFragment() {
    }

    @Override
    public int getContentResId() {
        return R.layout.fragment_add_data;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        fillDataFromNet();

    }

    private void initViews() {
        mNameEditText = (EditText) getView().findViewById(R.id.edit_add_data_name);
        mLdbhButton = (Button) getView().findViewById(R.id.edit_add_data_ldbh);
        mDybhButton = (Button) getView().findViewById(R.id.edit_add_data_dybh);
        mRoomEditText = (EditText) getView().findViewById(R.id.edit_add_data_fjh);
        mRadioGroup = (RadioGroup) getView().findViewById(R.id.radioButton_add_data);
        mButton = (Button) getView().findViewById(R.id.btn_add_data);
        mLdbhButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ldbh();
            }
        });
        mDybhButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dybh();
            }
        });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is looked up in the view again so that the button's label can be
                // read; the label alone decides the flag.
                int i = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) getView().findViewById(i);
                // Only a label equal to this literal, including its trailing space, gives 0; any
                // other checked button gives 1.
                if(radioButton.getText().equals("业主 ")) {
                    ifrent = 0;
                } else {
                    ifrent = 1;
                }
            }
        });


        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Kept so later code can reach the host; it is stored before the base class runs its own
        // attach logic.
        mAddDataActivity = (AddDataActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Form values captured by submit; ifrent starts at 0 and is changed only by the radio group
     * listener.
     */
    String name;
    int ifrent = 0;
    int room;

    /**
     * Checks the fields in a fixed order (room, then name, then building, then unit) and shows one
     * toast for the first missing one; nothing is sent until all of them pass.
     */
    private void submit() {

        name = mNameEditText.getText().toString();
        String temp = mRoomEditText.getText().toString();
        if (temp.equals("")) {
            Toast.makeText(getActivity(), "请输入您的房间号", Toast.LENGTH_LONG).show();
        } else {
            // The room is sent as an int, e.g. the text "302" becomes 302.
            room = Integer.parseInt(mRoomEditText.getText().toString());


            if (name.equals("")) {
                Toast.makeText(getActivity(), "请输入您的姓名，可用X先生、X女士代替", Toast.LENGTH_LONG).show();
            } else if (mLdbhButton.getText().equals("点击选择楼栋号")) {
                Toast.makeText(getActivity(), "请您选择楼栋号", Toast.LENGTH_LONG).show();
            } else if (mDybhButton.getText().equals("点击选择单元号")) {
                Toast.makeText(getActivity(), "请您选择单元号", Toast.LENGTH_LONG).show();
            } else {
                RequestParams params = new RequestParams();
                params.put("ukey", User.getUserFromDb().uid);
                params.put("yzxm", name);
                params.put("ifrent", ifrent);
                // Sends the chosen entry's ldbh field, not the dialog position.
                params.put("ldbh", mLdbhResult.list.get(ldbhNumber).ldbh);
                // Dialog positions are zero-based while the labels start at 1, so position 0
                // (shown as "1单元") is sent as 1.
                params.put("dybh", dybhNumber + 1);
                params.put("room", room);
                AsyncHttpHelper.post("Account/UserUpdate.ashx", params,
                        new ProgressResponseHandler(getActivity()) {
                            @Override
                            public void onResponseString(String responseString) {
                                Toast.makeText(getActivity(), "完善信息成功，请等待后台审核，审核成功即可登录。（审核时间在24小时内）", Toast
                                        .LENGTH_LONG).show();
                                // The saved user is removed before the login screen opens;
                                // CLEAR_TOP drops activities above an existing LoginActivity in
                                // the task, and finish closes this host.
                                User.deleteUser();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });

            }
        }
    }

    int ldbhNumber; //楼栋号

    private void ldbh() {
        // Labels come from each entry's ldmc in list order, so a dialog position equals a list
        // index.
        final String[] ldbhlist = new String[mLdbhResult.list.size()];
        for (int i = 0; i < ldbhlist.length; i++) {
            ldbhlist[i] = mLdbhResult.list.get(i).ldmc;
        }
        // Saved because taps in the list change ldbhNumber at once; cancelling restores this
        // value.
        final int checkedLdbh = ldbhNumber;
        new AlertDialog.Builder(getActivity())
                .setTitle("请选择楼栋号")
                .setSingleChoiceItems(ldbhlist, ldbhNumber,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ldbhNumber = which;
                            }
                        })
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button updates the label, e.g. tapping item 2, then
                        // item 0, then confirming shows item 0.
                        mLdbhButton.setText(ldbhlist[ldbhNumber]);
                        // The units belong to the building, so the unit is chosen again.
                        dybhNumber = 0;
                        mDybhButton.setText("点击选择单元号");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ldbhNumber = checkedLdbh;
                    }
                })
                .show();
    }

    int dybhNumber; //单元号

    private void dybh() {
        // The unit count comes from the chosen building, so units cannot be listed before a
        // building is confirmed.
        if (mLdbhButton.getText().equals("点击选择楼栋号")) {
            Toast.makeText(getActivity(), "请先选择楼栋号", Toast.LENGTH_LONG).show();
        } else {
            // Labels run from 1 to unitCount, e.g. unitcount 3 gives "1单元", "2单元" and "3单元" at
            // positions 0 to 2.
            int unitCount = mLdbhResult.list.get(ldbhNumber).unitcount;
            final String[] dybhlist = new String[unitCount];
            for (int i = 0; i < dybhlist.length; i++) {
                dybhlist[i] = (i + 1) + "单元";
            }
            // Same restore-on-cancel pattern as ldbh(), since taps write dybhNumber at once.
            final int checkedDybh = dybhNumber;
            new AlertDialog.Builder(getActivity())
                    .setTitle("请选择单元号")
                    .setSingleChoiceItems(dybhlist, dybhNumber,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dybhNumber = which;
                                }
                            })
                    .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDybhButton.setText(dybhlist[dybhNumber]);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dybhNumber = checkedDybh;
                        }
                    })
                    .show();
        }
    }

    private void fillDataFromNet() {
        // The stored uid goes into the query string, and no params object is passed.
        AsyncHttpHelper.get("api/get_ldbh.ashx?ukey=" + User.getUserFromDb().uid, null, new
                ProgressResponseHandler(getActivity(), "正在获取") {
                    @Override
                    public void onResponseString(String responseString) {
                        mLdbhResult = GsonUtils.fromJson(responseString, Ldbh.LdbhResult.class);
                        // A parsed result whose list is present but empty leaves nothing to pick;
                        // the dialog cannot be dismissed, and its only button logs the user out to
                        // the login screen.
                        if (mLdbhResult != null && mLdbhResult.list != null && mLdbhResult.list.size() == 0) {

                            new AlertDialog.Builder(getActivity())
                                    .setMessage("您的账号存在错误，请联系物业人员进行排查...")
                                    .setCancelable(false)
                                    .setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    User.deleteUser();
                                                    Intent intent = new Intent(getActivity(),
                                                            LoginActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }
                                            }).show();
                        }
                        // This check is independent of the empty-list check, so one response can
                        // show both the dialog and this toast with the server's message.
                        if (mLdbhResult != null && !mLdbhResult.isValid()) {
                            Toast.makeText(getActivity(), mLdbhResult.message, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                });
    }
}
