/*
 * Shows the device's phone contacts in a list, with a letter index bar and a search box. A
 * CursorLoader started in onViewCreated queries phone-number rows sorted by sort key.
 * onLoadFinished keeps the rows whose number has at least 11 characters, installs the main adapter
 * and builds a map from each first letter to the list position where that letter starts. Typing
 * filters the in-memory list by name, number, full pinyin or pinyin initials and swaps in a
 * separate adapter; emptying the field restores the main one. Touching the index bar shows a
 * floating letter overlay in its own window, which mHandler hides 1.5 seconds after the last touch
 * change.
 */
package com.evmelin.szdh1004.UI.main;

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

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.UI.widget.AlphaView;
import com.evmelin.szdh1004.adapter.ContactAdapter;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Log;
import com.evmelin.szdh1004.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的联系人
 *
 */
public class ContactFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener{
    /**
     * The inflated layout is cached here so it survives repeated onCreateView calls and is reused
     * rather than inflated again.
     */
    private View view;
    private ListView mListView;
    private TextView mTitle;
    private ImageView mAddContact;
    private ImageView mivSearchDel;
    private EditText metSearch;
    private AlphaView mAlphaView;
    /**
     * This overlay is added straight to the WindowManager in initView and removed in onDestroy, so
     * it lives outside the fragment's view tree.
     */
    private TextView mtvShowAlpha;//弹出显示的
    /**
     * Holds the full contact list. onLoadFinished clears and refills it; it is the source for
     * search, for the letter index and for mContactAdapter.
     */
    private ArrayList<ContactInfo> mContactInfoList = new ArrayList<ContactInfo>();
    private ContactAdapter mContactAdapter;
    private int CONTACT_LOADER_MANAGER_ID = 1000;

    private int mPosition = 0;
    /**
     * Position of the row whose call item is currently expanded, or -1 when no row is expanded.
     */
    private int mPreClickPosition = -1;

    /**
     * Rebuilt on every search keystroke. When it is non-empty, list clicks take the search branch
     * instead of expanding rows.
     */
    private ArrayList<ContactInfo> mSearchContactInfoList = new ArrayList<>();

    private LoaderManager mLoaderManager;

    /**
     * Maps a first letter to the index in mContactInfoList of the first contact with that letter.
     * It stays empty until a load has produced contacts.
     */
    private HashMap<String,Integer> mAlphaIndex = new HashMap<>();

    /**
     * Runnable that hides the overlay; it is posted with a delay and re-posted on every index
     * touch.
     */
    private ShowAlphaThread mshowAlphaThread;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mshowAlphaThread = new ShowAlphaThread();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once. Later calls return the same object, detached from its old
        // parent, because a view that still has a parent cannot be added to another container.
        if(view == null){
            view = inflater.inflate(R.layout.activity_tab_contact, null);
        }else{
            ViewGroup vp = (ViewGroup)view.getParent();
            if(vp != null){
                vp.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mListView is null only on the first pass, so views, listeners, the overlay window and
        // the loader are set up once even when the view is recreated.
        if(mListView == null ){
            initView();

            mLoaderManager= getLoaderManager();
            // With this fragment as callbacks, initLoader either reconnects to an existing loader
            // with this id or creates one through onCreateLoader.
            mLoaderManager.initLoader(CONTACT_LOADER_MANAGER_ID, null, this);
            Log.i("ContactFragment", "onViewCreated", true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending hide callback is dropped first, so it cannot run against an overlay that has
        // already been removed.
        mHandler.removeCallbacks(mshowAlphaThread);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Removes the overlay window synchronously; otherwise it would stay attached to the window
        // manager after the fragment is gone.
        wm.removeViewImmediate(mtvShowAlpha);

    }

    private void initView() {
        // Every lookup here goes through the host activity rather than the fragment's own view.
        mListView = (ListView) getActivity().findViewById(R.id.lv_contact);

        mtvShowAlpha = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.widget_alpha, null);
        mtvShowAlpha.setVisibility(View.GONE);
        // The overlay is not focusable and not touchable, so touches pass through to the list and
        // index bar beneath it. Its translucent format lets the letter float over them.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(mtvShowAlpha, lp);

        mTitle = (TextView) getActivity().findViewById(R.id.tv_title);
        mTitle.setText("联系人");


        mAddContact = (ImageView) getActivity().findViewById(R.id.iv_title_right);
        mAddContact.setOnClickListener(this);
        mAddContact.setImageResource(R.drawable.bt_add);

        metSearch = (EditText) getActivity().findViewById(R.id.et_search);
        mivSearchDel = (ImageView) getActivity().findViewById(R.id.bt_search_del);
        mivSearchDel.setOnClickListener(this);

        mAlphaView = (AlphaView) getActivity().findViewById(R.id.alpha);

        initListener();
    }

    private void initListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In search mode a tap calls immediately: the contact's area, name and first
                // number go into Common's static fields before SelectCallActivity starts.
                if(mSearchContactInfoList.size() > 0){
                    ContactInfo contactInfo = (ContactInfo) parent.getAdapter().getItem(position);
                    Common.mCallAera = contactInfo.getPhoneAera();
                    Common.mCallName = contactInfo.getName();
                    Common.mCallPhone = contactInfo.getPhone1();
                    Intent intent = new Intent(getActivity(), SelectCallActivity.class);
                    startActivity(intent);
                }else{
                    // In normal mode only one row shows its call item at a time. Example: tap 3
                    // expands row 3 (pre = 3); tap 5 collapses 3 and expands 5 (pre = 5); tap 5
                    // again collapses it (pre = -1).
                    if(mPreClickPosition >= 0 && mPreClickPosition != position){

                        // 重新点击与前次点击的position不一致时
                        ContactInfo contactInfo = (ContactInfo) parent.getAdapter().getItem(mPreClickPosition);
                        if(contactInfo.isShowCallItem()){
                            contactInfo.setShowCallItem(false);
                        }
                    }

                    ContactInfo contactInfo = (ContactInfo) parent.getAdapter().getItem(position);
                    contactInfo.setShowCallItem(!contactInfo.isShowCallItem());
                    if(contactInfo.isShowCallItem()){
                        mPreClickPosition = position;
                    }else{
                        mPreClickPosition = -1;
                    }
                    // The expand flags live on the ContactInfo objects, so the adapter must be
                    // told to redraw.
                    mContactAdapter.notifyDataSetChanged();
                }

            }
        });

        metSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty keystroke rebuilds the results and sets a brand-new adapter.
                // Empty text restores the main adapter and clears the results, which switches
                // clicks back to expand mode.
                if(s.length() > 0){
                    mivSearchDel.setVisibility(View.VISIBLE);
                    queryContact(s.toString());

                    ContactAdapter searchAdapter= new ContactAdapter(getActivity(), mSearchContactInfoList, false);
                    mListView.setAdapter(searchAdapter);
                }else{
                    mivSearchDel.setVisibility(View.GONE);
                    mListView.setAdapter(mContactAdapter);
                    mSearchContactInfoList.clear();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mAlphaView.setOnTouchingAlphaChangedListener(new AlphaView.OnTouchingAlphaChangedListener() {
            @Override
            public void onTouchingAlphaChanged(String alphaString) {
                // Ignores touches until a load has filled the index.
                if(mAlphaIndex.size() == 0){
                    return;
                }
                // A letter with no contacts returns null: the overlay still shows it, but the list
                // does not scroll.
                Integer index = mAlphaIndex.get(alphaString);
                mtvShowAlpha.setText(alphaString);
                mtvShowAlpha.setVisibility(View.VISIBLE);
                // Removing the callback and posting it again restarts the 1500 ms timer, so the
                // overlay stays visible while the finger moves and hides 1.5 s after the last
                // change.
                mHandler.removeCallbacks(mshowAlphaThread);
                mHandler.postDelayed(mshowAlphaThread, 1500);

                if(index != null){
                    mListView.setSelection(index);
                }

            }
        });
    }

    /**
     * Assumes allList is sorted by sort key. An index is recorded only where an element's first
     * letter differs from the previous element's. Example: letters A,A,B,B,C give {A:0, B:2, C:4}.
     * A letter that reappears after other letters overwrites its earlier index.
     */
    private void getConatctAlpha(List<ContactInfo> allList){
        mAlphaIndex.clear();
        for(int i=0; i< allList.size(); i++){
            ContactInfo contactInfo = allList.get(i);
            String sortKey = contactInfo.getSortKey();
            String contactSortKey = Utils.getFirstLetter(sortKey);
            if(i == 0){
                mAlphaIndex.put(contactSortKey, i);
            }else{
                ContactInfo preContactInfo = allList.get(i-1);
                String pre_sortKey = preContactInfo.getSortKey();
                String pre_contactSortKey = Utils.getFirstLetter(pre_sortKey);
                if(!pre_contactSortKey.equals(contactSortKey)){
                    mAlphaIndex.put(contactSortKey, i);
                }
            }
        }
    }
    /**
     * 根据输入内容搜搜联系人
     * @param queryContent
     */
    private void queryContact(String queryContent){
        // A contact matches if the query is a substring of the name or the number, if the
        // lowercased query is a substring of the lowercased pinyin, or if the query is its pinyin
        // initials. Example: pinyin "zhang san" with query "ZS" matches by initials; "zsa" fails
        // the initials test because 3 > 2 syllables.
        mSearchContactInfoList.clear();
        for(int i=0; i< mContactInfoList.size(); i++){
            ContactInfo contactInfo = mContactInfoList.get(i);
            String contact_name = contactInfo.getName();
            String contact_phone = contactInfo.getPhone1();
            String contact_pinyin = contactInfo.getPinYin().toLowerCase();

            boolean likePinyIn = true;

            String pinyins[] = contact_pinyin.split(" ");
            // 判断是否要查询英文首字母
            boolean isAlpha= true;
            // A query longer than the number of space-separated syllables can't be initials, and
            // this check also keeps pinyins[j] in bounds below.
            if(queryContent.length() > pinyins.length){
                isAlpha = false;
            }else{
                isAlpha = true;
            }

            if(isAlpha){
                // 每个输入字母都须与对应拼音的首字母一致
                for(int j=0; j< queryContent.length(); j++){
                    String queryAlpha = queryContent.substring(j, j+1);
                    String pinyin_j = pinyins[j];
                    String nameAlpha = Utils.getFirstLetter(pinyin_j);


                    // Case-insensitive per letter. One mismatch makes the whole initials test
                    // fail, though the loop still runs to the end.
                    if(!queryAlpha.toUpperCase().equals(nameAlpha.toUpperCase())){
                        likePinyIn = false;
                    }
                }
            }else{
                likePinyIn = false;
            }

            // Name and number are matched case-sensitively; pinyin is matched in lowercase.
            if(contact_name.contains(queryContent) || contact_phone.contains(queryContent) || contact_pinyin.contains(queryContent.toLowerCase()) || likePinyIn){
                mSearchContactInfoList.add(contactInfo);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.i("onCreateLoader", "id = " + id, true);
        // Queries the phone data table, which returns one row per phone number. Rows are sorted
        // ascending by the primary sort key using localized collation, which getConatctAlpha
        // relies on.
        CursorLoader cursorLoader = new CursorLoader(getActivity());
        cursorLoader.setUri(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
        cursorLoader.setProjection(projection);
        cursorLoader.setSortOrder(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY+" COLLATE LOCALIZED asc");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        boolean hasOne = false;
        // The loader can deliver a cursor that has already been read, so it is rewound before
        // iterating.
        cursor.moveToPosition(-1); // 再次送来的游标从头读
        while (cursor.moveToNext()){
            // The old list is cleared only once the cursor yields a row. An empty cursor leaves
            // the previous contacts in place.
            if(!hasOne){
                mContactInfoList.clear();
                hasOne =true;
            }
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if(name == null){
                name = "";
            }
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Numbers shorter than 11 characters, and null numbers, are skipped. Kept numbers are
            // passed through Utils.analysePhoneNumber before storing.
            if(phone != null && phone.length() >= 11){
                phone = Utils.analysePhoneNumber(phone);
                String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setName(name);
                contactInfo.setPhone1(phone);
                contactInfo.setPinYin(Utils.getPinYin(name));
                contactInfo.setSortKey(sortKey);

                mContactInfoList.add(contactInfo);
            }
        }
        // The adapter and the letter index are rebuilt only when at least one contact was kept. If
        // every row was skipped, the previous adapter stays on screen.
        if(hasOne && mContactInfoList.size()> 0){
            mContactAdapter = new ContactAdapter(getActivity(), mContactInfoList);
            mListView.setAdapter(mContactAdapter);

            getConatctAlpha(mContactInfoList);
        }
    }

    /**
     * Nothing is released here because rows are copied into ContactInfo objects and the cursor is
     * not kept.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.iv_title_right:
                // Opens the system insert-contact screen. A CursorLoader observes the provider, so
                // a saved contact arrives through onLoadFinished.
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                getActivity().startActivity(intent);
                break;
            case R.id.bt_search_del:
                // Clearing the text fires onTextChanged with empty input, which restores the full
                // list and hides this button.
                metSearch.setText("");
                break;
        }
    }

    /**
     * 设置空中弹出的views 消失
     */
    private class ShowAlphaThread implements Runnable{
        /**
         * Despite the class name, this runs on mHandler's thread and only hides the overlay.
         */
        @Override
        public void run() {
            mtvShowAlpha.setVisibility(View.GONE);
        }
    }
}
