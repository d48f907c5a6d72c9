/*
 * Creates a new account book or edits an existing one, depending on whether a BooksType arrived in
 * the launching intent. onCreate first builds the working BooksType, the icon and color grids, the
 * name field and the parent-type label. Then it subscribes to the preset book types, which fill
 * the icon grid and, in edit mode, restore the saved name, icon and color. Saving checks the input
 * and writes the book through the books-type service. The reported row count either flags a
 * duplicate name or ends the activity with the saved book as its result.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BookIconAdapter;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.skin.loader.SkinManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class AddBookTypeActivity extends BaseActivity{

    /**
     * Key for the book passed in for editing; the save result uses the same key, so a caller can
     * read the saved book back with it.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    /**
     * Key for the parent type of a new book; it is read only when no book was passed in.
     */
    private static final String EXTRA_PARENT_TYPE = "PARAM_PARENT_TYPE";

    private BookIconAdapter iconAdapter;
    private ColorCardAdapter colorAdapter;

    private BooksType booksType;

    /**
     * True only when a book arrived in the intent; it tells the preset-types callback to restore
     * that book's saved values.
     */
    private boolean editMode;
    private View containerView;

    public static Intent newIntent(Context context, BooksType booksType) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_BOOK_TYPE, booksType);
        return intent;
    }

    public static Intent newIntentWithParentType(Context context, int parentType) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(EXTRA_PARENT_TYPE, parentType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        // Null when started through newIntentWithParentType, which puts applyBackground into
        // create mode.
        booksType = getIntent().getParcelableExtra(EXTRA_BOOK_TYPE);
        // Must run before applyToolbarSkin: the preset-types callback uses iconAdapter and
        // colorAdapter, which are only created in applyBackground.
        applyBackground();
        applyToolbarSkin();
    }

    private void applyToolbarSkin() {
        // Loads the preset book types. The callback fills the icon grid, selects the first icon,
        // tints it with the current color and updates the preview; in edit mode it then overrides
        // that selection with the saved book's values.
        addSubscription(DataManager.getInstance().getBooksTypeService().getPresetBooksTypes(this)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<BooksType>>() {
                    @Override
                    public void call(List<BooksType> types) {
                        iconAdapter.setData(types);
                        iconAdapter.refresh();
                        iconAdapter.setSelectedIndex(0);
                        iconAdapter.setColor(colorAdapter.getSelectedColor());
                        updateIcon(iconAdapter.getSelectedType());
                        if(editMode){
                            bindBookType(types);
                        }
                    }
                }));

    }

    private void applyBackground() {
        containerView = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (booksType == null) {
            setTitle("添加账本");
            // A new book gets a random UUID as its id and operation type 0; an edited book keeps
            // its id and is marked with operation type 1. A missing parent-type extra defaults to
            // 0.
            booksType = new BooksType(UUID.randomUUID().toString());
            booksType.setUser(JZApp.getCurrentUser());
            booksType.setOperationType(0);
            int parentType = getIntent().getIntExtra(EXTRA_PARENT_TYPE, 0);
            booksType.setParentType(parentType);
        } else {
            editMode = true;
            setTitle("编辑账本");
            booksType.setOperationType(1);
        }
        RecyclerView gridView = (RecyclerView) ViewFinder.findCachedView(containerView, R.id.book_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        // 4.5 dp converted to pixels and truncated; for example, density 2 gives 9 px and density
        // 1.5 gives 6.75, cast to 6 px.
        final int decorationOffset = (int) (4.5f * getResources().getDisplayMetrics().density);
        gridView.setLayoutManager(layoutManager);
        gridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets the offset on all four sides, so neighbouring icons sit two
                // offsets apart while the outer ones sit one offset from the grid edge.
                outRect.top = decorationOffset;
                outRect.left = decorationOffset;
                outRect.right = decorationOffset;
                outRect.bottom = decorationOffset;
            }
        });
        iconAdapter = new BookIconAdapter(this, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iconAdapter.setSelectedIndex(position);
                updateIcon(iconAdapter.getSelectedType());
                Analytics.onEvent(JZApp.getAppContext(),"accountbook_icon_pick","账本-选图标");
            }
        });
        // Index 0 is selected before any data arrives; the preset-types callback selects it again
        // once the list is loaded.
        iconAdapter.setSelectedIndex(0);
        gridView.setAdapter(iconAdapter);
        GridView colorView = (GridView) ViewFinder.findCachedView(containerView, R.id.book_color_grid);
        colorAdapter = new ColorCardAdapter(this, R.array.books_colors);
        colorAdapter.setSelectedIndex(0);
        colorView.setAdapter(colorAdapter);
        colorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                onColorChanged(colorAdapter.getSelectedColor());
                Analytics.onEvent(JZApp.getAppContext(),"accountbook_color_pick","账本-选颜色");
            }
        });
        final EditText nameText = (EditText) ViewFinder.findCachedView(containerView, R.id.book_name);
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Names are capped at 5 characters. If 8 are pasted, only the first 5 are kept and
                // the cursor moves to the end. The setText call fires this watcher again, but with
                // length 5, so it does not loop.
                int length = s.length();
                if (length > 5) {
                    showToast("只能输入5个字哦");
                    nameText.setText(s.subSequence(0, 5));
                    nameText.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewFinder.findCachedView(containerView, R.id.add_modify_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBookType();
            }
        });
        unsubscribeAll();
    }

    private void unsubscribeAll() {
        // Shows the parent-type label whenever a working book exists, using the name that
        // getBookTypeName gives for its parent type.
        TextView parentTypeText=(TextView)ViewFinder.findCachedView(containerView,R.id.books_parent_type);
        if(booksType==null){
            parentTypeText.setVisibility(View.GONE);
        }else {
            parentTypeText.setVisibility(View.VISIBLE);
            // The background color comes from a resource only with the built-in skin; an external
            // skin keeps whatever background it supplies.
            if(!SkinManager.getInstance().isExternalSkin()){
                parentTypeText.setBackgroundColor(ContextCompat.getColor(this,R.color.skin_color_all_books_bg));
            }
            parentTypeText.setText("账本收支类型："+getBookTypeName(booksType.getParentType()));
        }
    }

    /**
     * Maps parent types 0 to 4 to their labels; any other value, negative ones included, gets the
     * same label as 0.
     */
    public static String getBookTypeName(int type){
        String name;
        switch (type) {
            case 0:
                name = "日常账本";
                break;
            case 1:
                name = "生意账本";
                break;
            case 2:
                name = "结婚账本";
                break;
            case 3:
                name = "装修账本";
                break;
            case 4:
                name = "旅行账本";
                break;
            default:
                name = "日常账本";
                break;
        }
        return name;
    }
    /**
     * Restores the edited book into the form. The icon is matched by string equality against the
     * presets. If no preset matches, the index 0 set in the callback stays selected. The saved
     * color string is parsed and selected before the preview is repainted.
     */
    private void bindBookType(List<BooksType> booksTypes) {
        EditText nameText = (EditText) ViewFinder.findCachedView(containerView, R.id.book_name);
        nameText.setText(booksType.getName());
        if (!TextUtils.isEmpty(booksType.getIcon())) {
            for (int i = 0; i < booksTypes.size(); i++) {
                BooksType booksTypeIcon = booksTypes.get(i);
                if (booksTypeIcon.getIcon().equals(booksType.getIcon())) {
                    iconAdapter.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            iconAdapter.setSelectedIndex(0);
        }
        colorAdapter.selectColor(Color.parseColor(booksType.getColor()));
        updateIcon(iconAdapter.getSelectedType());
        onColorChanged(colorAdapter.getSelectedColor());
    }

    /**
     * The parameter shadows the field: it is the selected preset whose icon is shown, not the book
     * being edited. If no preset is selected, the preview stays unchanged.
     */
    private void updateIcon(BooksType booksType) {
        if (booksType != null) {
            JZImageView imageView = (JZImageView) ViewFinder.findCachedView(containerView, R.id.book_icon);
            JZImageView.ImageStateBuilder stateBuilder = new JZImageView.ImageStateBuilder()
                    .image(booksType.getIcon())
                    .imageColor(colorAdapter.getSelectedColor());
            imageView.setImageState(stateBuilder);
        }
    }

    /**
     * Logs an analytics event on every call, including the one bindBookType makes while restoring
     * an edited book.
     */
    private void onColorChanged(int color) {
        Analytics.onEvent(JZApp.getAppContext(),"add_book_type_color","添加、编辑账本-选颜色");
        iconAdapter.setColor(color);
        JZImageView imageView = (JZImageView) ViewFinder.findCachedView(containerView, R.id.book_icon);
        imageView.setImageColor(color);
    }

    /**
     * Checks the trimmed name first, then the icon selection. A failed check shows a toast and
     * leaves the working book unchanged.
     */
    private void saveBookType() {
        String bookName = ((EditText) ViewFinder.findCachedView(containerView, R.id.book_name))
                .getText().toString().trim();
        if (TextUtils.isEmpty(bookName)) {
            showToast("请输入名称");
            return;
        }
        // Only the icon string is copied from the selected preset; its other fields are not taken.
        BooksType booksType1 = iconAdapter.getSelectedType();
        if (booksType1 == null) {
            showToast("请选择账本图标");
            return;
        }
        booksType.setName(bookName);
        booksType.setOrder(0);
        String icon = booksType1.getIcon();
        booksType.setIcon(icon);
        // 去掉透明度，只保留 RGB
        String color = String.format("#%06X", 0xFFFFFF & colorAdapter.getSelectedColor());
        // For a selected color 0xFF3366CC, masking gives 0x3366CC and the format gives "#3366CC";
        // %06X keeps leading zeros, so 0xFF0000FF becomes "#0000FF".
        booksType.setColor(color);
        Context context = getApplicationContext();
        // The user is read from the working book and captured as final so the map function can
        // pass it to the default-bill check.
        final User user = booksType.getUser();
        // saveBooksType emits an Integer row count, which the map passes on unchanged.
        addSubscription(DataManager.getInstance().getBooksTypeService().saveBooksType(this, booksType)
                .map(new Func1<Integer, Integer>() {
                    @Override
                    public Integer call(Integer rows) {
                        try {
                            // Rows from the default-bill check are not added to the save count. In
                            // debug builds a failure is rethrown. Otherwise it is logged. Only
                            // the save count is passed on.
                            GenerateDefaultUserData.checkUpgradeV8UserBill(DBHelper.getInstance(context),user);
                        }catch (SQLException e){
                            if(AppConfig.DEBUG){
                                throw new RuntimeException(e);
                            }
                            helper.d("generate default UserBill failed!",e);
                        }
                        return rows;
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // Runs after onNext in both outcomes, so a delayed sync is scheduled even
                        // when the name was rejected as a duplicate.
                        JZApp.doDelaySync();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Also reached when the default-bill check rethrows in debug builds,
                        // because that exception is thrown inside map.
                        showToast("保存账本失败！");
                        helper.d("addOrModifyBookType failed！", e);
                    }

                    @Override
                    public void onNext(Integer res) {
                        handleSaveResult(res);
                    }

                    public void handleSaveResult(Integer res) {
                        // Zero saved rows is treated as a name clash. The activity stays open so
                        // the name can be changed. Any other count returns the saved book to the
                        // caller and tells other listeners that books changed.
                        if (res == 0) {
                            showToast("已存在同名的账本");
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_BOOK_TYPE, booksType);
                            setResult(RESULT_OK, intent);
                            JZApp.getEBus().post(new BooksChangedEvent(6));//通知其他需要更新数据的界面更新数据
                            finish();
                        }
                    }
                }));
    }
}
