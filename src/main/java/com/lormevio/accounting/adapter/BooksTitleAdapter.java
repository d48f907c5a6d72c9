/*
 * Shows the user's account books as a row of titles followed by one "add" entry. setBooks takes
 * the list, selects the entry whose name matches the current user's books type, then appends a
 * blank BooksType that getItemViewType treats as the add entry. Tapping another title goes through
 * selectBooksType, which stores the choice on the current user, saves the user's extra data off
 * the main thread and posts a BooksChangedEvent. Tapping the add entry calls the
 * OnAddClickListener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.util.ArrayList;
import java.util.List;

public class BooksTitleAdapter extends RecyclerView.Adapter<BooksTitleAdapter.BooksTitleViewHolder> {

    private Context context;
    /**
     * -1 means no title is selected yet; it stays so when no book name matches the user's current
     * books type.
     */
    private int selectedIndex = -1;

    private List<BooksType> books = new ArrayList<>();

    private Logger logger = new Logger("AccountBooksTitleAdapter");
    private OnAddClickListener listener;


    public BooksTitleAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps and appends to the passed list itself, not a copy. The name match runs before the
     * blank entry is added, so only real books are compared, and it passes false so nothing is
     * saved or posted.
     */
    public void setBooks(List<BooksType> books) {
        this.books = books;
        BooksType booksType = JZApp.getCurrentUser().getBooksType();
        if (booksType != null) {
            for (int i = 0; i < this.books.size(); i++) {
                if (booksType.getName().equals(this.books.get(i).getName())) {
                    selectBooksType(i, false);
                }
            }
        }

        // This blank entry is the add entry: three books make the list four long, and position 3
        // gets view type 1.
        this.books.add(new BooksType());
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the add entry, which relies on setBooks having appended it.
        if (position == books.size() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public BooksTitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BooksTitleViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_account_book_title, parent, false);
                viewHolder = new BooksTitleViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_account_book_add, parent, false);
                viewHolder = new BooksTitleViewHolder(view);
                break;
        }

        return viewHolder;
    }


    /**
     * Redraws every row so both the old and the new selection are recolored, then makes the chosen
     * book the current user's books type; only user taps pass saveBook true.
     */
    public void selectBooksType(int selectedIndex, boolean saveBook) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
        JZApp.getCurrentUser().setBooksType(books.get(selectedIndex));
        if (saveBook) {
            saveCurrentBooksType();
        }

    }


    @Override
    public void onBindViewHolder(BooksTitleViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            holder.titleText.setText(books.get(position).getName());
            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title that is already selected does nothing, so there is no
                    // repeated save or event.
                    if (position != selectedIndex) {
                        selectBooksType(position, true);
                    }
                }
            });
            SkinResources res = SkinManager.getInstance().getResources();

            int thirdTextColor = res.getColor("skin_color_text_third");
            int secondTextColor = res.getColor("skin_color_text_second");

            // The skin colors are looked up by name on each bind: third text color for the
            // selected title, second for the rest.
            if (position == selectedIndex) {
                holder.titleText.setTextColor(thirdTextColor);
            } else {
                holder.titleText.setTextColor(secondTextColor);
            }

        } else {
            // The add entry's tap goes straight to the listener, so setListener must have been
            // called before it can be tapped.
            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public void setListener(OnAddClickListener listener) {
        this.listener = listener;
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    public class BooksTitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public BooksTitleViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_books_title);
        }
    }

    /**
     * The save runs asynchronously and a failure is only logged. The BooksChangedEvent with code 2
     * is posted right after subscribing, without waiting for the save to finish.
     */
    private void saveCurrentBooksType() {
        DataManager.getInstance().getUserExtraService().saveExtra(context, JZApp.getCurrentUser().getUserExtra())
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new rx.Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("saveCurrentBooksType failed !", e);

                    }

                    @Override
                    public void onNext(Integer integer) {
                        handleResult(integer);
                    }

                    public void handleResult(Integer result) {
                        logger.d("saveCurrentBooksType ok");
                    }
                });

        JZApp.getEBus().post(new BooksChangedEvent(2));

    }


}
