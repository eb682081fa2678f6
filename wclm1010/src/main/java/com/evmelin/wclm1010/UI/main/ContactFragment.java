/*
 * Shows the phone's contacts in a list with a letter index bar, a search box and an add-contact
 * button, and lets the user pick a contact to call. A CursorLoader reads phone rows from the
 * contacts provider sorted by sort key. onLoadFinished turns them into ContactInfo objects in
 * mContactInfoList and builds mAlphaIndex, which maps each first letter to the first list position
 * with that letter. Typing in the search box filters that list into mSearchContactInfoList and
 * swaps the list's adapter. Tapping a row in the full list expands or collapses its call item,
 * while tapping a search result opens SelectCallActivity with the contact copied into Common. A
 * floating TextView added to the WindowManager briefly shows the letter being touched on the index
 * bar.
 */
package com.evmelin.wclm1010.UI.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.UI.activity.SelectCallActivity;
import com.evmelin.wclm1010.UI.widget.AlphaView;
import com.evmelin.wclm1010.adapter.ContactAdapter;
import com.evmelin.wclm1010.mode.ContactInfo;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Log;
import com.evmelin.wclm1010.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener{

    /**
     * Root view kept across onCreateView calls so the layout is inflated only once for the
     * fragment's lifetime.
     */
    private View view;
    private ListView mListView;

    /**
     * Overlay added straight to the WindowManager in initView, outside the fragment's layout, so
     * it must be removed by hand in onDestroy.
     */
    private TextView mtvShowAlpha;
    private TextView mTitle;
    private ImageView mAddContact;
    /**
     * Runnable posted to mHandler that hides the letter overlay; despite its type name it runs on
     * the handler's thread, not a thread of its own.
     */
    private ShowAlphaThread mshowAlphaThread;

    /**
     * Full contact list filled by onLoadFinished; it backs mContactAdapter and is the source that
     * queryContact filters.
     */
    private ArrayList<ContactInfo> mContactInfoList = new ArrayList<>();
    private ContactAdapter mContactAdapter;
    /**
     * Id for this fragment's contacts loader in the LoaderManager.
     */
    private int CONTACT_LOADER_MANAGER_ID = 1000;

    private int mPosition = 0;
    /**
     * Position of the row whose call item is expanded, or -1 when none is, so a new tap can
     * collapse the previous row first.
     */
    private int mPreClickPosition = -1;

    private ImageView mivSearchDel;      //搜索框取消按钮
    private EditText metSearch;        //搜索栏
    /**
     * Current search results, shown only while the search box has text; its size also tells the
     * click listener which list is on screen.
     */
    private ArrayList<ContactInfo> mSearchContactInfoList = new ArrayList<>();

    /**
     * Maps a first letter to the list position where that letter's run of contacts starts; empty
     * until contacts have loaded.
     */
    private HashMap<String, Integer> mAlphaIndex = new HashMap<>();
    private Handler mHandler = new Handler();
    private LoaderManager mLoaderManager;

    private AlphaView mAlphaView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mshowAlphaThread = new ShowAlphaThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached view is detached from its old container
        // before it is returned again.
        if(view == null){
            view = inflater.inflate(R.layout.activity_tab_contact, null);
        }else{
            ViewGroup vp = (ViewGroup)view.getParent();
            if(vp != null)
                vp.removeView(view);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mListView is set only by initView, so this runs the view setup and starts the loader
        // once even if the view is created again.
        if(mListView == null){
            initView();
            mLoaderManager = this.getLoaderManager();
            mLoaderManager.initLoader(CONTACT_LOADER_MANAGER_ID, null, this);

            Log.i("ContactFragment","onViewCreated",true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending hide before the overlay is removed from the window.
        mHandler.removeCallbacks(mshowAlphaThread);
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeViewImmediate(mtvShowAlpha);
    }

    private void initView() {
        // Views are looked up through the activity rather than the fragment's root, so these ids
        // must exist in the activity's current view tree.
        mListView = (ListView) this.getActivity().findViewById(R.id.lv_contact);
        this.mtvShowAlpha = (TextView) LayoutInflater.from(this.getActivity()).inflate(R.layout.widget_alpha, null);
        this.mtvShowAlpha.setVisibility(View.GONE);

        // The overlay is not touchable or focusable, so touches and key input go through to the
        // list and search box beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(mtvShowAlpha, lp);

        mTitle = (TextView)getActivity().findViewById(R.id.tv_title);
        mTitle.setText("联系人");

        mAddContact = (ImageView)getActivity().findViewById(R.id.iv_title_right);
        mAddContact.setOnClickListener(this);
        mAddContact.setImageResource(R.drawable.bt_add);

        metSearch = (EditText)getActivity().findViewById(R.id.et_search);
        mivSearchDel = (ImageView)getActivity().findViewById(R.id.bt_search_del);
        mivSearchDel.setOnClickListener(this);

        mAlphaView = (AlphaView)getActivity().findViewById(R.id.alpha);

        initListener();
    }

    private void initListener(){

        // Rows mean different things in the two modes: a search result starts a call flow, while a
        // row of the full list toggles its inline call item.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A non-empty result list means the search adapter is on screen, so the position
                // indexes into the search results.
                if(mSearchContactInfoList.size() > 0){
                    ContactInfo info = (ContactInfo) adapterView.getAdapter().getItem(position);

                    // The chosen contact is handed to SelectCallActivity through static fields in
                    // Common rather than through the intent.
                    Common.mCallAera = info.getPhoneAera();
                    Common.mCallName = info.getName();
                    Common.mCallPhone = info.getPhone1();

                    Intent intent =  new Intent(getActivity(), SelectCallActivity.class);
                    startActivity(intent);
                }else{
                    // Collapses the previously expanded row when another row is tapped, so at most
                    // one row shows its call item.
                    if(mPreClickPosition >= 0
                            && mPreClickPosition != position){
                        ContactInfo preInfo = (ContactInfo) adapterView.getAdapter().getItem(mPreClickPosition);
                        if(preInfo.isShowCallItem()){
                            preInfo.setShowCallItem(false);
                        }
                    }

                    ContactInfo info = (ContactInfo) adapterView.getAdapter().getItem(position);

                    info.setShowCallItem(!info.isShowCallItem());

                    // Tapping the expanded row again collapses it and resets the tracker to -1.
                    if(info.isShowCallItem())
                        mPreClickPosition = position;
                    else
                        mPreClickPosition = -1;

                    // Expansion state lives on the ContactInfo objects, so the adapter is told to
                    // redraw rather than being replaced.
                    mContactAdapter.notifyDataSetChanged();
                }
            }
        });

        /**添加文字改变监听器*/
        metSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every change reruns the whole search and installs a fresh adapter on the
                // results; clearing the box puts back the full-list adapter.
                if (charSequence.length() > 0) {
                    mivSearchDel.setVisibility(View.VISIBLE);
                    queryContact(charSequence.toString());
                    ContactAdapter adapter = new ContactAdapter(ContactFragment.this.getActivity(), mSearchContactInfoList,false);
                    mListView.setAdapter(adapter);
                } else {
                    mivSearchDel.setVisibility(View.GONE);
                    mListView.setAdapter(mContactAdapter);
                    mSearchContactInfoList.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mAlphaView.setOnTouchingAlphaChangedListener(new AlphaView.OnTouchingAlphaChangedListener() {
            @Override
            public void onTouchingAlphaChanged(String s) {
                // The index does nothing until contacts have loaded and mAlphaIndex has entries.
                if (mAlphaIndex.size() != 0) {
                    Integer index = mAlphaIndex.get(s);

                    mtvShowAlpha.setText(s);
                    mtvShowAlpha.setVisibility(View.VISIBLE);
                    // Reposting on each touch delays the hide, so the letter stays until 1.5
                    // seconds after the last touch.
                    mHandler.removeCallbacks(mshowAlphaThread);
                    mHandler.postDelayed(mshowAlphaThread, 1500);

                    // Letters with no contacts are still shown on the overlay, but the list does
                    // not move.
                    if (index != null)
                        mListView.setSelection(index);
                }
            }
        });
    }


    /**
     * Records where each run of equal first letters starts in the sorted list. Example: first
     * letters A, A, B, C, C give {A: 0, B: 2, C: 3}; if a letter showed up again later, put would
     * overwrite it with the later position.
     */
    private void getConatctAlpha(List<ContactInfo> list){
        mAlphaIndex.clear();
        for(int i = 0;i<list.size();i++){
            ContactInfo info = list.get(i);
            String alpha = Utils.getFirstLetter(info.getSortKey());
            if(i == 0){
                mAlphaIndex.put(alpha,i);
            }else{
                ContactInfo preInfo = list.get(i-1);
                String preAlpha = Utils.getFirstLetter(preInfo.getSortKey());
                if(!preAlpha.equals(alpha)){
                    mAlphaIndex.put(alpha,i);
                }
            }
        }
    }

    /**获取查询结果*/
    private void queryContact(String input) {

        // Searches every contact each call, so the cost grows with the size of the contact list.
        mSearchContactInfoList.clear();

        for(int i = 0;i < mContactInfoList.size();i++){
            ContactInfo info = mContactInfoList.get(i);

            String name = info.getName();
            String phone = info.getPhone1();
            String pinyin = info.getPinYin();

            // Full pinyin is lowercased and split on spaces into one entry per syllable for the
            // initials match below.
            pinyin = pinyin.toLowerCase();
            String[] pinyinArr = pinyin.split(" ");

            // 如果输入的长度大于名字的长度 也就是全拼中包含的拼音小于输入的长度，则不可能
            boolean bPinyin = true;
            // Initials match: each input character j is compared, ignoring case, with
            // Utils.getFirstLetter of syllable j. For "zs" against "zhang san" both syllables are
            // checked; input "zsa" has more characters than syllables, so the match fails without
            // comparing.
            if(input.length() <= pinyinArr.length){
                for(int j = 0;j < input.length();j++){
                    String subInput = input.substring(j,j+1);
                    String sub = Utils.getFirstLetter(pinyinArr[j]);

                    if(!subInput.toUpperCase().equals(sub.toUpperCase())){
                        bPinyin = false;
                    }
                }
            }else{
                bPinyin = false;
            }
            // A contact matches on a name substring, a phone substring, a substring of the
            // lowercased full pinyin (spaces included), or the initials match.
            if(name.contains(input)
                    || phone.contains(input)
                    || pinyin.contains(input.toLowerCase())
                    || bPinyin){
                mSearchContactInfoList.add(info);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.i("onCreateLoader","id = " + id,true);

        CursorLoader cursorLoader = new CursorLoader(getActivity());
        // Phone data rows are queried, so a contact with several numbers gives one row per number.
        cursorLoader.setUri(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
        cursorLoader.setProjection(projection);
        // Sorting by the primary sort key with localized collation keeps contacts in alphabetical
        // runs, which getConatctAlpha relies on.
        cursorLoader.setSortOrder(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {

        boolean bResult = false;
        // A loader can deliver the same cursor again after a reload, so it is rewound to before
        // the first row before iterating.
        cursor.moveToPosition(-1); //再次送来的游标从头读

        while (cursor.moveToNext()) {

            // The old list is cleared only once a row is read, so an empty cursor leaves the
            // previously loaded contacts in place.
            if(!bResult){
                mContactInfoList.clear();
                bResult = true;
            }



            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if(name == null)
                name = "";

            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            // Numbers shorter than 11 characters, measured before analysePhoneNumber runs, are
            // left out of the list.
            if(phone == null || phone.length() < 11)
                continue;
            phone = Utils.analysePhoneNumber(phone);
            String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));

            ContactInfo info = new ContactInfo();
            info.setName(name);
            info.setPhone1(phone);
            info.setPinYin(Utils.getPinYin(name));
            info.setSortKey(sortKey);

            mContactInfoList.add(info);
        }

        // A new adapter and letter index are built only when at least one row passed the phone
        // filter.
        if(bResult){
            if(mContactInfoList.size() > 0){
                mContactAdapter =  new ContactAdapter(getActivity(),mContactInfoList);
                mListView.setAdapter(mContactAdapter);
                getConatctAlpha(mContactInfoList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.bt_search_del:
                // Clearing the text fires onTextChanged with an empty string, which brings back
                // the full list and hides this button.
                metSearch.setText("");
                break;
            case R.id.iv_title_right:
                // Opens the system's insert-contact screen; a saved contact reaches this list
                // through the loader's next delivery.
                Intent addIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                getActivity().startActivity(addIntent);
                break;
        }
    }

    private class ShowAlphaThread implements Runnable {
        @Override
        public void run() {
            // Hides the letter overlay once the delay since the last index touch has passed.
            mtvShowAlpha.setVisibility(View.GONE);
        }
    }
}
