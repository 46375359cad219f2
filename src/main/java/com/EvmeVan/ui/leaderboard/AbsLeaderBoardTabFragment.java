/*
 * Base for leaderboard tabs: subclasses supply the URL and hooks for a loaded or empty result, and
 * this class fetches the ranked users and fills a three-place podium plus a list of the rest.
 * getUsers, called on pull-to-refresh or by a subclass, checks connectivity, cancels any pending
 * request and asks the app for server status; on success downloadUsers sends an authenticated GET
 * through Ion and parses the "objects" array. The response callback fills the podium from indices
 * 0–2, and the adapter shows entries from index 3 on, highlighting and scrolling to the current
 * user. The users list is shared between the callback and the adapter. Every asynchronous callback
 * re-checks isAdded and getView, because the fragment may have been detached meanwhile.
 */
package com.EvmeVan.ui.leaderboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.LeaderBoardUser;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Abstract class for the leader boards, used for quick implementation of a leader board
 */
public abstract class AbsLeaderBoardTabFragment extends Fragment
{

    /**
     * Not assigned in this class; toggleEmptyState only touches it when a subclass has set it.
     */
    protected View emptyStateLayout;

    protected View progressLayout;
    protected SwipeRefreshLayout refreshLayout;
    protected View listLayout;
    protected RecyclerView leaderRecyclerView;
    protected TextView titleView;
    protected LeaderBoardUser topLeftUser;
    protected LeaderBoardUser topCenterUser;
    protected LeaderBoardUser topRightUser;

    protected LeaderAdapter leaderAdapter;


    /**
     * Ranked list as received from the server. Indices 0–2 go to the podium and the adapter shows
     * the remainder. It stays null until the first non-empty response.
     */
    protected List<PointsUser> users;

    /**
     * Endpoint that downloadUsers requests for this tab.
     */
    protected abstract String getUrl();

    /**
     * Called after a non-empty response has filled the list and podium, before the progress view
     * is hidden.
     */
    protected abstract void onLoad();

    /**
     * Future of the last download. Cancelling it makes its callback receive a
     * CancellationException, which is ignored, so a stale response does not redraw the screen.
     */
    private Future pendingRequest;

    /**
     * Called when the response is null or has no users, after the podium has been filled with
     * placeholders.
     */
    protected abstract void onEmptyUserList();

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        progressLayout = view.findViewById( R.id.progress_layout );
        listLayout = view.findViewById( R.id.leaderboard_list_layout );
        topLeftUser = (LeaderBoardUser) view.findViewById( R.id.leaderboard_top_left );
        topCenterUser = (LeaderBoardUser) view.findViewById( R.id.leaderboard_top_center );
        topRightUser = (LeaderBoardUser) view.findViewById( R.id.leaderboard_top_right );
        titleView = (TextView) view.findViewById( R.id.leaderboard_title );
        leaderRecyclerView = (RecyclerView) view.findViewById( R.id.leaderboard_list );
        refreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.leaderboard_refresh );

        // The empty listener makes the progress overlay consume taps, so views underneath cannot
        // be touched while loading.
        progressLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Do nothing
            }
        } );

        leaderRecyclerView.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.VERTICAL, false ) );
        leaderAdapter = new LeaderAdapter();
        leaderRecyclerView.setAdapter( leaderAdapter );
        leaderRecyclerView.addItemDecoration( new DividerItemDecoration( ContextCompat.getDrawable( getActivity(), R.drawable.background_leaderboard_divider ), true, true ) );

        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh reloads the data; each completion path of the download callback
                // clears the refreshing indicator.
                getUsers();
            }
        } );
    }

    /**
     * A null user is hidden with INVISIBLE rather than GONE, so the slot keeps its space and the
     * podium layout does not shift.
     */
    protected void setUserData( LeaderBoardUser v, PointsUser u )
    {
        if ( u != null )
        {
            v.setUser( u );
            v.setVisibility( View.VISIBLE );
        }
        else
        {
            v.setVisibility( View.INVISIBLE );
        }
    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService( Context.CONNECTIVITY_SERVICE );
        // getActiveNetworkInfo returns null when there is no active network, so both checks are
        // needed.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if ( networkInfo != null && networkInfo.isConnected() )
        {
            return true;
        }
        return false;
    }

    protected void getUsers()
    {


        // The fragment may be detached or its view destroyed; touching views then would fail.
        if ( !isAdded() || getView() == null )
        {
            return;
        }

        // When offline, the no-connection view is shown, progress is hidden and no request is
        // made.
        if ( !isNetworkAvailable() )
        {
            getView().findViewById( R.id.leaderbaord_no_connection ).setVisibility( View.VISIBLE );
            progressLayout.setVisibility( View.GONE );
            return;
        }
        else
            getView().findViewById( R.id.leaderbaord_no_connection ).setVisibility( View.GONE );

        // Only one download is kept in flight; the older one is cancelled before the server check
        // starts a new one.
        if ( pendingRequest != null )
            pendingRequest.cancel();

        // Check health status of the server, when receiver, continue with the operation
        LtgApp.getInstance().checkServerStatus( new LtgApp.OnServerMaintenanceListener()
        {
            @Override
            public void onServerConnected()
            {
                // The status reply can arrive after the fragment is gone, so attachment is checked
                // again before downloading.
                if ( !isAdded() || getView() == null )
                    return;

                downloadUsers();
            }

            @Override
            public void onServerMaintenance()
            {
                // On maintenance the base handling runs first, then the loading indicators are
                // cleared so the screen does not stay busy.
                super.onServerMaintenance();
                progressLayout.setVisibility( View.GONE );
                refreshLayout.setRefreshing( false );
            }
        } );
    }


    private void downloadUsers()
    {
        // The Authorization header takes the form "ApiKey " followed by the user's email, a colon
        // and the stored "user_api_key" value.
        String apiKey = LocalStorage.getInstance().get( "user_api_key" );
        String email = User.singleton.get().email.getValue();

        // The anonymous TypeToken subclass preserves the generic LeaderBoardResponse type for
        // Gson, which maps "objects" onto users.
        pendingRequest = Ion.with( getActivity() ).load( "GET", getUrl() ).setHeader( "Authorization", "ApiKey " + email + ":" + apiKey ).as( new TypeToken<LeaderBoardResponse>()
                                                                                                             {
                                                                                                             } ).setCallback( new FutureCallback<LeaderBoardResponse>()
        {
            @Override
            public void onCompleted( Exception e, LeaderBoardResponse result )
            {

                if ( !isAdded() || getView() == null )
                {
                    return;
                }

                // Cancelled requests return silently without touching the UI. Any other error
                // shows a dialog whose retry button calls getUsers again, and clears the loading
                // indicators.
                if ( e != null )
                {
                    Log.e( "LTG", "Loading leaderbaord failed", e );

                    // If CancellationException pass (means the request was canceled)
                    if ( e instanceof CancellationException )
                        return;

                    new AlertDialog.Builder( getActivity() ).setTitle( getString( R.string.loading_failed ) ).setMessage( getString( R.string.social_network_failed_text ) ).setPositiveButton( getString( R.string.try_again ), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            getUsers();
                        }
                    } ).setNegativeButton( getString( R.string.cancel ), null ).show();

                    progressLayout.setVisibility( View.GONE );
                    refreshLayout.setRefreshing( false );

                    return;
                }

                else if ( result == null || result.users == null || result.users.size() <= 0 )
                {
                    // handle empty state
                    User user = User.singleton.get();

                    // Empty result: the current user is placed at position 1 in the centre with
                    // local total points and an id parsed from the resource uri. The left and
                    // right slots get placeholders that carry only positions 2 and 3, so they stay
                    // visible instead of hidden.
                    PointsUser centerUser = new PointsUser();
                    centerUser.setAvatar( user.avatar.getValue() );
                    centerUser.setNickname( user.nickname.getValue() );
                    centerUser.setPoints( String.valueOf( PointsSystem.getInstance().getTotalPoints() ) );
                    centerUser.setId( Long.parseLong( LtgUtilities.getIdFromResourceUri( user.resource_uri.getValue() ) ) );
                    centerUser.setPosition( 1 );
                    setUserData( topCenterUser, centerUser );

                    PointsUser leftUser = new PointsUser();
                    leftUser.setPosition( 2 );
                    setUserData( topLeftUser, leftUser );

                    PointsUser rightUser = new PointsUser();
                    rightUser.setPosition( 3 );
                    setUserData( topRightUser, rightUser );

                    onEmptyUserList();

                    progressLayout.setVisibility( View.GONE );
                    refreshLayout.setRefreshing( false );

                    return;
                }

                else if ( result.users.size() <= 1 )
                {
                    // With one user, placeholders fill the left and right slots; with two users,
                    // only the right one. Real users then overwrite the slots they occupy below.
                    PointsUser leftUser = new PointsUser();
                    leftUser.setPosition( 2 );
                    setUserData( topLeftUser, leftUser );

                    PointsUser rightUser = new PointsUser();
                    rightUser.setPosition( 3 );
                    setUserData( topRightUser, rightUser );
                }
                else if ( result.users.size() <= 2 )
                {
                    PointsUser rightUser = new PointsUser();
                    rightUser.setPosition( 3 );
                    setUserData( topRightUser, rightUser );
                }

                // Handle users for list state
                users = new ArrayList<PointsUser>();
                // The response list replaces users before the adapter is notified, because the
                // adapter reads users directly for its count and rows.
                users = result.users;

                leaderAdapter.notifyDataSetChanged();


                leaderRecyclerView.setVisibility( View.VISIBLE );

                // Each podium slot is filled only if the list is long enough, so placeholders set
                // above survive for missing places.
                if ( users.size() > 0 )
                {
                    PointsUser centerUser = users.get( 0 );
                    setUserData( topCenterUser, centerUser );
                }

                if ( users.size() > 1 )
                {
                    PointsUser leftUser = users.get( 1 );
                    setUserData( topLeftUser, leftUser );
                }

                if ( users.size() > 2 )
                {
                    PointsUser rightUser = users.get( 2 );
                    setUserData( topRightUser, rightUser );
                }

                // userIndex is the current user's index in users, or -1. The adapter row for it is
                // the index minus 3. Example: index 10 is row 7, scrolled into view 200 pixels
                // from the top. Index 3 is already row 0, so scrolling starts above 3.
                int userIndex = getUserPosition ();

                if ( userIndex > 3 )
                {
                    LinearLayoutManager manager = (LinearLayoutManager) leaderRecyclerView.getLayoutManager();
                    manager.scrollToPositionWithOffset(userIndex - 3 , 200 );
                }

                onLoad();

                progressLayout.setVisibility( View.GONE );
                refreshLayout.setRefreshing( false );

            }

        } );
    }

    /**
     * Lets subclasses swap between the list layout and their empty-state layout once the fragment
     * is attached.
     */
    protected void toggleEmptyState( boolean isEmpty )
    {
        if ( !isAdded() || getView() == null )
        {
            return;
        }
        if ( isEmpty )
        {
            listLayout.setVisibility( View.GONE );
            if ( emptyStateLayout != null )
                emptyStateLayout.setVisibility( View.VISIBLE );
        }
        else
        {
            listLayout.setVisibility( View.VISIBLE );
            if ( emptyStateLayout != null )
                emptyStateLayout.setVisibility( View.GONE );
        }
    }

    class LeaderBoardResponse
    {
        /**
         * Gson fills users from the JSON "objects" array. The initial empty list is replaced by
         * whatever the JSON holds, so the callback still checks for null.
         */
        @SerializedName( "objects" )
        @Expose
        public List<PointsUser> users = new ArrayList<PointsUser>();
    }

    /**
     * Adapter for the leaderboard list
     */
    class LeaderAdapter extends RecyclerView.Adapter<LeaderAdapter.LeaderViewHolder>
    {

        @Override
        public LeaderViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            return new LeaderViewHolder( LayoutInflater.from( getActivity() ).inflate( R.layout.leaderboard_list_item, parent, false ) );
        }

        @Override
        public void onBindViewHolder( LeaderViewHolder holder, int position )
        {
            // Row position maps to users index position plus 3, skipping the podium.
            PointsUser user = getItem( position );
            holder.number.setText( String.valueOf( user.getPosition() ) );

            // The current user's row gets highlight colours, the "you" label, local total points
            // and the local avatar instead of the server values.
            if ( getUserPosition() == position + 3 ) // Plus 3 because the first 3 fills the top ranks
            {
                holder.name.setTextColor( getResources().getColor( R.color.highlight1 ) );
                holder.number.setTextColor( getResources().getColor( R.color.highlight1 ) );
                holder.points.setTextColor( getResources().getColor( R.color.highlight1 ) );
                holder.name.setText( R.string.you );
                holder.points.setText( String.valueOf( PointsSystem.getInstance().getTotalPoints() ) );

                if ( !TextUtils.isEmpty( User.singleton.get().avatar.getValue() ) )
                    holder.imageView.setImageURI( Uri.parse( User.singleton.get().avatar.getValue() ) );
                else
                    holder.imageView.setImageURI( null );

            }
            else
            {

                // Colours are reset here because holders are recycled; otherwise a highlighted
                // row's colours would carry over to another user.
                holder.points.setText( user.getPoints() );
                if ( !TextUtils.isEmpty( user.getAvatar() ) )
                {
                    holder.imageView.setImageURI( Uri.parse( user.getAvatar() ) );
                }
                else
                {
                    holder.imageView.setImageURI( null );
                }

                holder.number.setTextColor( getResources().getColor( R.color.white_opacity_33 ) );
                holder.name.setTextColor( getResources().getColor( android.R.color.white ) );
                holder.points.setTextColor( getResources().getColor( android.R.color.white ) );

                // The first name is used when the nickname is empty.
                if ( TextUtils.isEmpty( user.getNickname() ) )
                {
                    holder.name.setText( user.getFirstName() );
                }
                else
                {
                    holder.name.setText( user.getNickname() );
                }

            }
        }


        @Override
        public int getItemCount()
        {
            // Counts only users beyond the podium. Example: 5 users give 2 rows; 2 users give
            // max(0, -1) = 0.
            return users == null ? 0 : Math.max( 0, users.size() - 3 );  // -3 for the top users
        }

        public PointsUser getItem( int position )
        {
            return users.get( position + 3 ); // +3 so we will skip the first 3 user that are on top
        }

        @Override
        public long getItemId( int position )
        {
            // Uses the server id of the user shown in that row.
            return getItem( position ).getId();
        }

        class LeaderViewHolder extends RecyclerView.ViewHolder
        {

            TextView name;
            TextView points;
            TextView number;
            SimpleDraweeView imageView;

            public LeaderViewHolder( View itemView )
            {
                super( itemView );

                number = (TextView) itemView.findViewById( R.id.leaderboard_item_number );
                name = (TextView) itemView.findViewById( R.id.leaderboard_item_name );
                points = (TextView) itemView.findViewById( R.id.leaderboard_item_points );
                imageView = (SimpleDraweeView) itemView.findViewById( R.id.leaderboard_item_image );
            }

        }
    }

    /**
     * Takes the last "/" segment of the user's resource uri as a numeric id. Java's split drops
     * trailing empty strings, so "/api/user/42/" gives "42". The method returns the first matching
     * index in users, or -1 when users is null, empty or lacks that id. A non-numeric segment
     * makes parseLong throw.
     */
    private int getUserPosition()
    {
        if ( users != null )
        {

            int size = users.size();
            if ( size > 0 )
            {
                String id = User.singleton.get().resource_uri.getValue();
                String[] split = id.split( "/" );
                id = split[split.length - 1];
                long userid = Long.parseLong( id );
                for ( int i = 0; i < size; i++ )
                {
                    PointsUser pointsUser = users.get( i );

                    if ( pointsUser.getId() == userid )
                        return i;

                }
            }
        }

        return -1; // not found
    }

}
