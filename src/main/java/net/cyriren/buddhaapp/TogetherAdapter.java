/*
 * Binds each shared session in the activity's list to a row showing its name, owner picture, start
 * time and a phase-dependent action button. A tap on the name offers to join, a long press offers
 * to leave, and a tap on the picture shows participant details. The action button shares the
 * session, starts it or reports that it has ended, depending on pState. Join and leave requests go
 * through Public, and where a reload listener is set they refresh the activity's list when the
 * server answers.
 */
package net.cyriren.buddhaapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class TogetherAdapter extends BaseAdapter {
    LayoutInflater lInflater;
    /**
     * This is the list passed in, not a copy, so changes to it show once the view is redrawn.
     */
    ArrayList<Public> objects;
    MainActivity mActivity; // owning activity
    /**
     * Same activity as mActivity, used here only to get the layout inflater.
     */
    MainActivity ctx;

    TogetherAdapter(MainActivity parent, ArrayList<Public> publics){
        mActivity = parent;
        ctx = parent;
        objects = publics;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so rows have no stable ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused when one is given. All text, images and listeners are set again
        // below because the row may have shown another session.
        if (view == null) {
            view = lInflater.inflate(R.layout.itemtogetherlist, parent, false);
        }

        final Public p = getPublic(position);

        ((TextView) view.findViewById(R.id.mName)).setText(p.Meditation);
        Glide.with(mActivity).load(p.owner_pic).into((ImageView) view.findViewById(R.id.uImage));
        Log.d("mylog7", "try to download " + p.owner_pic);
        ((TextView) view.findViewById(R.id.mTime)).setText(p.showdate);

        // pState 1 shows the play image, 0 the share image, and any other value the end image.
        if (p.pState == 1) view.findViewById(R.id.mShare).setBackgroundResource(R.drawable.play1);
        else
        if (p.pState == 0) view.findViewById(R.id.mShare).setBackgroundResource(R.drawable.share);
        else view.findViewById(R.id.mShare).setBackgroundResource(R.drawable.end);

        // Leave dialog handler: only the Yes button acts, and No does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //Yes button clicked
                    if ( p.owner != mActivity.thisUser.id) {
                        if (p.istakepart == 1)
                        {
                            p.Dismiss(mActivity, mActivity.thisUser.id);
                            mActivity.Toast(mActivity.getString(R.string.public22));
                        } else
                        {
                            mActivity.Toast(mActivity.getString(R.string.public23));
                        }
                    } else
                    {
                        // The owner may leave only when fewer than two people take part or the
                        // session is past phase 1. For example, count 3 with pState 1 is refused.
                        if (p.count < 2 || p.pState > 1)
                        {
                            p.Dismiss(mActivity, mActivity.thisUser.id);
                            // The reload listener is set right after the request starts. It stays
                            // on this Public, so it also handles that object's later requests.
                            p.setUpdateListener(new OnUpdateListener() {
                                @Override
                                public void onUpdate() {
                                    mActivity.Together.Load(); // рефрешу список
                                }
                            });
                            mActivity.Toast(mActivity.getString(R.string.public24));
                        } else {
                            mActivity.Toast(mActivity.getString(R.string.public25));
                        }

                    }

                }
            }
        };
        // Join dialog handler; as with leaving, only the Yes button acts.
        DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //Yes button clicked
                    if (mActivity.Together.Publics.get(position).owner == mActivity.thisUser.id && mActivity.Together.Publics.get(position).count != 0) {
                        mActivity.Toast(mActivity.getString(R.string.public28));
                    } else
                    {
                        // Joining is requested only when the user is not already taking part, and
                        // the list reloads when the server answers.
                        if (p.istakepart == 0)
                        {
                            p.TakePartIn(mActivity,mActivity.thisUser.id);
                            p.setUpdateListener(new OnUpdateListener() {
                                @Override
                                public void onUpdate() {
                                    mActivity.Together.Load();
                                }
                            });
                            mActivity.Toast(mActivity.getString(R.string.public26));
                        } else
                        {
                            mActivity.Toast(mActivity.getString(R.string.public27));
                        }

                    }
                }
            }
        };

        final AlertDialog.Builder join = new AlertDialog.Builder(mActivity).setMessage(R.string.ask_join)
                .setPositiveButton("Yes", dialogClickListener2).setNegativeButton("No", dialogClickListener2);
        final AlertDialog.Builder leave = new AlertDialog.Builder(mActivity).setMessage(R.string.ask_leave)
                .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener);
        view.findViewById(R.id.mName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { join.show(); }
        });
        // Returning true consumes the long press, so the short-click join dialog does not also
        // open.
        view.findViewById(R.id.mName).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) { leave.show(); return true; }
        });
        // Fetches the count and nicknames; ShowInfo opens the dialog once the reply arrives.
        view.findViewById(R.id.uImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { p.UpdateCount(mActivity); }
        });

        view.findViewById(R.id.mInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.gotoExternal("https://goo.gl/5qut4M");
            }
        });

        view.findViewById(R.id.mShare).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Action by phase: 0 shares the session, and 1 records the row position and starts
                // the meditation. 2 shows a toast whose wording differs for the owner and for
                // others.
                switch(p.pState)

                {
                    case 0:
                        mActivity.Together.fbSharing(position, false);
                        break;
                    case 1:
                        mActivity.tvTab1ClickedPosition = position;
                        mActivity.Together.StartMeditation(p.med_id, position);
                        break;
                    case 2:
                        if (p.owner == mActivity.thisUser.id) {
                            mActivity.Toast(p.Meditation +" "+ mActivity.getString(R.string.public14) +" "+ p.owner_name +" "+ mActivity.getString(R.string.public20));
                        } else
                        {
                            mActivity.Toast(p.Meditation +" "+ mActivity.getString(R.string.public14) +" "+ p.owner_name +" "+ mActivity.getString(R.string.public21));
                        }
                        break;
                }

            }
        });

        return view;
    }
    Public getPublic(int position){
        return ((Public) getItem(position));
    }
    /**
     * Returns a new list holding the same Public objects. Adding or removing items in it leaves
     * the adapter's list alone, while changes to the objects themselves are shared.
     */
    ArrayList<Public> getTogether() {
        ArrayList<Public> box = new ArrayList<Public>();
        for (Public p : objects) {
            box.add(p);
        }
        return box;
    }

    /**
     * The handler body is empty, so checked-state changes have no effect.
     */
    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        }
    };

}
