/*
 * Lets the user pick an NTRIP service through a button that shows the chosen code. setParams must
 * first supply host and port. The first click then asks NTripServiceResolver for the service list.
 * The resolver's callbacks either store the list and ask the delegate to show it, retry with
 * credentials when the source table is missing, or report an error. Later clicks reuse the stored
 * list until reset clears it, and the resolving flag blocks a second request while one is running.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.ntrip.NTripServiceResolver;
import pl.com.norveno.android.libs.gps.ntrip.NTripServiceResolver.NTripServiceResolverListener;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceSelectorView extends LinearLayout implements OnClickListener,
		NTripServiceResolverListener {

	public static interface ServiceSelectorViewDelegate {
		void showServiceList( );
	}
	
	private String host;
	private int port;
	private String user;
	private String pass;
	
	/**
	 * True from the click that starts resolving until a success or error callback arrives; a retry
	 * with credentials keeps it set.
	 */
	private volatile boolean resolving;
	private TextView selectServiceText;
	private View serviceResolverProgress;
	/**
	 * Null until services are resolved and again after reset; while it is null, the next click
	 * resolves again.
	 */
	private List<NTripService> resolvedServices;
	
	private ServiceSelectorViewDelegate delegate;
	
	public ServiceSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate( context, R.layout.view_service_selector, this );
		prepare( );
	}
	
	public ServiceSelectorView(Context context) {
		super(context);
		inflate( context, R.layout.view_service_selector, this );
		prepare( );
	}
	
	private void prepare(  ) {
		selectServiceText = (TextView) findViewById( R.id.select_service_btn );
		serviceResolverProgress = findViewById( R.id.service_progress );
		
		selectServiceText.setOnClickListener( this );
		
		Drawable dropDownIcon = getResources().getDrawable( R.drawable.ic_action_expand );
		// setCompoundDrawables draws using the drawable's own bounds, so the icon is sized here to
		// the drop-down button dimension.
		dropDownIcon.setBounds( 0, 0, (int) getResources( ).getDimension( R.dimen.button_size_drop_down ), (int) getResources( ).getDimension( R.dimen.button_size_drop_down ) );
		selectServiceText.setCompoundDrawables( null, null, dropDownIcon, null );
		
		resolving = false;
		reset();
	}
	
	@Override
	public synchronized void nTripServicesResolved(List<NTripService> services) {
		resolving = false;
		serviceResolverProgress.setVisibility( View.INVISIBLE );
		resolvedServices = services;
		if( delegate != null ) {
			delegate.showServiceList();
		}
	}
	
	@Override
	public void nTripMissingSourceTable() {
		// Repeats the request with username and password; resolving stays true and the progress
		// indicator stays visible.
		resolveServices(true);
	}
	
	@Override
	public void nTripError() {
		resolving = false;
		serviceResolverProgress.setVisibility( View.INVISIBLE );
		Toast.makeText( getContext(), R.string.error_connecting_msg, Toast.LENGTH_SHORT ).show();
	}

	@Override
	public synchronized void onClick(View v) {
		// Port 0 counts as unset, as does an empty or null host.
		if( TextUtils.isEmpty( host ) || port == 0 )  {
			Toast.makeText( getContext(), R.string.error_empty_ntrip_params, Toast.LENGTH_SHORT ).show();
			return;
		}
		
		if( resolvedServices == null ) {
			if( ! resolving ) {
				resolving = true;
				serviceResolverProgress.setVisibility( View.VISIBLE );
				resolveServices( false );
			}
		} else {
			if( delegate != null ) {
				delegate.showServiceList();
			}
		}
	}
	
	private void resolveServices( boolean withCredentials ) {
		// withCredentials is false on the first try and true on the retry after a missing source
		// table.
		NTripServiceResolver resolver = new NTripServiceResolver( this, host, port, user, pass, withCredentials );
		resolver.resolveServices();
	}
	
	public void setDelegate( ServiceSelectorViewDelegate delegate ) {
		this.delegate = delegate;
	}
	
	public void setParams( String host, int port, String username, String password ) {
		this.host = host;
		this.port = port;
		this.user = username;
		this.pass = password;
	}
	
	public void serviceSelected( NTripService service ) {
		selectServiceText.setText( service.getCode() );
	}

	public void serviceCodeSelected( String serviceCode ) {
		selectServiceText.setText( serviceCode );
	}
	
	public synchronized List<NTripService> getServices( ) {
		// Returns a copy so callers cannot change the stored list.
		return new ArrayList<NTripService>( resolvedServices );
	}
	
	/**
	 * Also puts the default prompt back on the button.
	 */
	public synchronized void reset() {
		resolvedServices = null;
		selectServiceText.setText( R.string.select_ntrip_service );
	}
}
