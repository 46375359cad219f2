/*
 * Lets the user build and reorder a ranked list of at most MAX_SCHOOLS schools, stored as
 * UserSchool rows. A search field filters a suggestion list of all schools through three LIKE
 * queries. Tapping a suggestion calls addSchool, which creates or reactivates a UserSchool row and
 * appends the school to SchoolsAdapter. SchoolsAdapter shows MAX_SCHOOLS rows, real schools
 * followed by numbered placeholders, and writes ranks back on remove and drag-and-drop. onDestroy
 * reports the active schools to analytics and flushes pending UserSchool changes.
 */
package com.EvmeVan.ui.schools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.view.DynamicListView;
import com.EvmeVan.ui.view.LtgEditText;
import com.EvmeVan.ui.view.SwapAdapter;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TopSchoolsActivity extends LtgActivity {
    /**
     * Bounds the list's row count, its view type count, the placeholder list and the limit checked
     * in addSchool, and offsets item ids. Raising it also needs school_placholder_N strings up to
     * the new value, or those placeholder titles stay unset.
     */
    public static final int MAX_SCHOOLS = 10;

	/**
	 * Used both as the Intent extra key and as the saved-state key.
	 */
	public static final String BUNDLE_FROM_SCHOOL_MATCHER = "school_matcher";
	
	/**
	 * Parses round start dates in the list rows; the display format is pinned to Locale.US so
	 * month abbreviations do not follow the device language.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);	
    private boolean fromSchoolMatcher = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the Intent, so the flag is kept when the activity is
		// recreated.
		if (savedInstanceState != null) {
			fromSchoolMatcher = savedInstanceState.getBoolean(BUNDLE_FROM_SCHOOL_MATCHER);
		} else {
			Intent intent = getIntent();
			fromSchoolMatcher = intent.getBooleanExtra(BUNDLE_FROM_SCHOOL_MATCHER, false);
		}

		setContentView(R.layout.activity_top_schools);
		setTitle(getResources().getString(R.string.top_schools_title));

		setInputActivity(true);
        
		initSearchBar();
        initSchoolsList();
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_FROM_SCHOOL_MATCHER, fromSchoolMatcher);
	}
	
	private void initSearchBar() {
		initSearchBarBehavior();
		initSuggestionsList();
	}
	
	private void initSuggestionsList() {
		ListView searchList = (ListView)findViewById(R.id.search_list);
        
        final SchoolsSuggestionsAdapter adapter = new SchoolsSuggestionsAdapter();
    	// The suggestion list starts with every school, ordered by list_display_name.
    	ArrayList<School> schools = School.table.addOrder(School.table.getFields().list_display_name).getAll();        	
        adapter.setSchools(schools);
        
        searchList.setAdapter(adapter);
        final LtgEditText searchEditText = (LtgEditText)findViewById(R.id.search_edittext);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {            	
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	// Text that is empty after trimming restores the full school list instead of
            	// running the queries.
            	if (s.toString().trim().length() > 0) {
                	ArrayList<School> schools = new ArrayList<School>();
                	// quotes are doubled so the text can be placed inside SQL string literals
                	CharSequence sequence = s.toString().trim().replaceAll("'", "''");                	
                	// display names starting with the text first, then names containing it, then other matching fields
                	String query = "SELECT * FROM school WHERE list_display_name LIKE '" + sequence.toString() + "%'";
                	ArrayList<School> currentSchools = School.table.addOrder(School.table.getFields().list_display_name).getByQuery(query, null);
                	schools.addAll(currentSchools);                	

                	// For typed text "bos", the first query matches "bos%", this one matches
                	// "%bos%" but not "bos%", and the next matches name, tags or program while
                	// excluding "%bos%". The NOT LIKE clauses make the three result sets disjoint,
                	// so no school is listed twice.
                	query = "SELECT * FROM school WHERE list_display_name LIKE '%" + sequence.toString() + "%' AND list_display_name NOT LIKE '" + sequence.toString() + "%'";
                	currentSchools = School.table.addOrder(School.table.getFields().list_display_name).getByQuery(query, null);
                	schools.addAll(currentSchools);
                	
                	query = "SELECT * FROM school WHERE (name LIKE '%" + sequence.toString() + "%' OR tags LIKE '%" + sequence.toString() + "%' OR program LIKE '%" + sequence.toString() + "%') " +
                			"AND list_display_name NOT LIKE '%" + sequence.toString() + "%'";
                	currentSchools = School.table.addOrder(School.table.getFields().list_display_name).getByQuery(query, null);
                	schools.addAll(currentSchools);
                	// setSchools goes through the overridden notifyDataSetChanged, which re-checks
                	// the request row because its enabled state depends on the text typed.
                	adapter.setSchools(schools);                    
            	} else {
                	ArrayList<School> schools = School.table.addOrder(School.table.getFields().list_display_name).getAll();        	
                    adapter.setSchools(schools);
            	}
            }            
        });		
	}
	
	private void initSearchBarBehavior() {
		final LtgEditText searchEditText = (LtgEditText)findViewById(R.id.search_edittext);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is requested as soon as the screen opens.
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		
		// Done and the keyboard back key make the field unfocusable, so a touch restores
		// focusability. Returning false lets normal touch handling still focus the field and place
		// the cursor.
		searchEditText.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchEditText.setFocusable(true);
				searchEditText.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		// Focus drives the suggestion list: gaining focus shows it; losing focus hides it,
		// refreshes the request row and hides the keyboard.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					findViewById(R.id.search_list).setVisibility(View.VISIBLE);	
				} else {
					findViewById(R.id.search_list).setVisibility(View.GONE);
			        SchoolsSuggestionsAdapter adapter = (SchoolsSuggestionsAdapter)((ListView)findViewById(R.id.search_list)).getAdapter();			        
			        adapter.notifyDataSetChanged();
			        
		            InputMethodManager inputMethodManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// Dropping focus here runs the focus listener above, which hides the list and the
		// keyboard.
		searchEditText.setOnEditTextImeBackListener(new LtgEditText.EditTextImeBackListener() {
			@Override
			public void onImeBack(LtgEditText ctrl, String text) {
				searchEditText.setFocusable(false);
				searchEditText.clearFocus();
			}			
		});
		
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchEditText.setFocusable(false);
					searchEditText.clearFocus();
					// Returning true consumes Done so the default editor action does not also run.
					return true;
				}
				return false;
			}
		});		
	}
	
	/**
	 * Lists search matches plus one trailing row for requesting a school that is not in the list.
	 * That trailing row's view is inflated once and reused.
	 */
	public class SchoolsSuggestionsAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount is valid before setSchools is first called.
		 */
		private ArrayList<School> schools = new ArrayList<School>();
		private View addSchoolView;

		public void setSchools(ArrayList<School> schools) {
			this.schools = schools;
			notifyDataSetChanged();
		}
		
		/**
		 * Clears the list object last passed to setSchools, not a copy of it.
		 */
		public void clear() {
			schools.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * addSchoolView stays null until the request row is first drawn, so this check cannot run
		 * before then.
		 */
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (addSchoolView != null) {
				checkIfCanSendSchool();
			}
		}
		
		// one extra row at the end for requesting a new school
		@Override
		public int getCount() {
			// With 3 matches the count is 4, and position 3 is the request row.
			return schools.size() + 1;
		}

		@Override
		public School getItem(int position) {
			// Returns null for the request row, which has no School.
			return position < schools.size() ? schools.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The request row sits at position schools.size() and always returns the shared
			// addSchoolView, ignoring convertView. School rows are inflated fresh each time, so
			// none of them reuses that shared view.
			if (position == schools.size()) {
				if (addSchoolView == null) {
					addSchoolView = getLayoutInflater().inflate(R.layout.school_search_list_item, parent, false);
					// notifyDataSetChanged skips this check while addSchoolView is null, so the
					// first inflation must run it here.
					checkIfCanSendSchool();
				}
				convertView = addSchoolView;
			} else {
			    convertView = getLayoutInflater().inflate(R.layout.school_search_list_item, parent, false);			    
				final School school = schools.get(position);
				TextView title = (TextView)convertView.findViewById(R.id.school_name);
				title.setText(school.list_display_name.getValue());

				SimpleDraweeView logoImage = (SimpleDraweeView)convertView.findViewById(R.id.school_logo);
				if (school.logo.getValue() != null) {
	                Uri uri = Uri.parse(school.logo.getValue());
	                logoImage.setImageURI( uri);
				} else {
	                logoImage.setImageURI(null);
				}
                
				convertView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Calls the activity's addSchool, which adds the school to the ranked
						// list.
						addSchool(school);
					}
				});
			}
			return convertView;
		}
		
		/**
		 * Enables the request row only when the trimmed search text has at least 3 characters.
		 * "ab" leaves the row dimmed with a do-nothing click. "abc" gives full opacity and a click
		 * that sends the request once. The confirmation section is hidden again on every refresh.
		 */
		private void checkIfCanSendSchool() {
			final View schoolAddedSection = addSchoolView.findViewById(R.id.added_school_section);
			schoolAddedSection.setVisibility(View.GONE);
						
			final View schoolSection = addSchoolView.findViewById(R.id.school_section);
			TextView title = (TextView)schoolSection.findViewById(R.id.school_name);
			ImageView image = (ImageView)schoolSection.findViewById(R.id.school_logo);
			
			String newSchoolName = ((LtgEditText)findViewById(R.id.search_edittext)).getText().toString().trim();
			if (newSchoolName.length() >= 3) {
				title.setAlpha(1.0f);
				// A fully transparent filter leaves the logo unchanged, while the disabled branch
				// tints it with a semi-transparent grey.
				image.setColorFilter(Color.parseColor("#00000000"));
				
				addSchoolView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						sendToAddNewSchool();
						LtgUtilities.showView(schoolAddedSection);
						// After one send, the click becomes a no-op until the next refresh, so
						// repeated taps do not queue duplicate requests.
						addSchoolView.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {								
							}
						});
					}
				});				
			} else {
				title.setAlpha(0.5f);
				image.setColorFilter(Color.parseColor("#aaaaaaaa"));
				addSchoolView.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
					}
				});
			}						
		}
		
		/**
		 * Builds an Email record holding the typed name, the user's email and name, and the test
		 * name resource, then adds it to Email.table and flushes. The body uses <br> because it is
		 * stored in the html field.
		 */
		private void sendToAddNewSchool() {
			String newSchoolName = ((LtgEditText)findViewById(R.id.search_edittext)).getText().toString().trim();
			User user = User.singleton.get();
			// Lowercasing with Locale.ENGLISH keeps the derived sender address independent of the
			// device locale.
			String fromEmail = (user.first_name + "." + user.last_name + "@company.example").toLowerCase(Locale.ENGLISH);
			String toEmail = "info@company.example";
			String subject = "Adding new school";
			String message = "Need to add the school: " + newSchoolName; 
			message += "<br>Sender email: " + user.email.getValue();
			message += "<br>User name: " + user.first_name + " " + user.last_name;
			message += "<br>Test name: " + getResources().getString(R.string.test_name);
			
			Email email = new Email();
			email.from_email.set(fromEmail);
			email.to_email.set(toEmail);
			email.subject.set(subject);
			email.html.set(message);
			Email.table.add(email);
			Email.table.flush();			
			
        	new AnalyticsEvent("School Search").set("Action", "Add New", false).increment("School Search - Add New  School").send();
		}
	}
	
	/**
	 * Fills the ranked list with the schools of active UserSchool rows whose school has programs,
	 * in the order getAll returns them.
	 */
	private void initSchoolsList() {
        ArrayList<UserSchool> userSchools = UserSchool.table.getAll();
        ArrayList<School> schools = new ArrayList<School>();
        for (UserSchool us : userSchools) {
        	
        	if (!us.is_active.getValue()) continue;
        	
        	School school = us.school.get();
        	if (school.havePrograms.getValue()) {
            	schools.add(us.school.get());
        	}
        }
        
        final SchoolsAdapter schoolsAdapter = new SchoolsAdapter(schools);
        final DynamicListView listView = (DynamicListView) findViewById(R.id.school_list);
        listView.setAdapter(schoolsAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks that arrive while the activity is finishing are ignored.
                if (isFinishing()) return;
                
                School school = schoolsAdapter.getItem(position);
                // A row without a school name counts as an empty slot, so a click there opens the
                // search field and the keyboard instead of a profile.
                if (school == null || TextUtils.isEmpty(school.name.getValue())) {
                	new AnalyticsEvent("School Search").set("Action", "Empty Space Clicks").send();  	
                	
                	final LtgEditText searchEditText = (LtgEditText)findViewById(R.id.search_edittext);
                	searchEditText.setFocusable(true);
                	searchEditText.setFocusableInTouchMode(true);
                	searchEditText.requestFocus();
                	
                	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    new AnalyticsEvent("School Click").set("School Info", school.name.getValue(), false).increment("School Click - Info").send();
                	Intent intent = new Intent(TopSchoolsActivity.this, SchoolProfileActivity.class);
                	// The School itself is sent as an extra under "school_argument".
                	intent.putExtra("school_argument", school);
                	startActivity(intent);
                }
            }
        });        
	}
	
    /**
     * Always reports MAX_SCHOOLS rows: the first schools.size() are real schools, and the rest are
     * placeholders from emptySchools. Each position has its own view type, so a recycled view only
     * returns to the position it was built for.
     */
    public class SchoolsAdapter extends SwapAdapter {
    	/**
    	 * Returned by getItemId for positions outside 0 to MAX_SCHOOLS - 1.
    	 */
    	private final int INVALID_ID = -1;
        private ArrayList<School> schools;
        /**
         * Maps a school's resource_uri value to its nearest upcoming ProgramRound, filled by
         * setLastRound.
         */
        private HashMap<String, ProgramRound> rounds;
        /**
         * Indexed by row position rather than by offset from the real schools, so it must hold
         * MAX_SCHOOLS entries.
         */
        private ArrayList<School> emptySchools;
    	
        public SchoolsAdapter(ArrayList<School> schools) {
        	this.schools = schools;
        	this.rounds = new HashMap<String, ProgramRound>();
 
        	for (School school : schools) {
        		setLastRound(school);
        	}      
        	
        	emptySchools = new ArrayList<School>();
        	for (int i = 0; i < MAX_SCHOOLS; i++) {
        		emptySchools.add(new School());
        	}

            // Uses findViewById, so the adapter must be built after setContentView.
            showDragExplanationIfNeed();
        }
        
        public void notifyDataSetChanged() {
        	super.notifyDataSetChanged();
        	showDragExplanationIfNeed();
        }
        
        private void showDragExplanationIfNeed() {
        	// The drag hint appears only when at least two schools can be reordered; INVISIBLE
        	// keeps its layout space.
        	if (schools.size() >= 2) {
    			findViewById(R.id.drag_explanation).setVisibility(View.VISIBLE);
        	} else {
    			findViewById(R.id.drag_explanation).setVisibility(View.INVISIBLE);
        	}        	
        }
        
        /**
         * Does not check the limit itself; the activity's addSchool allows it only below
         * MAX_SCHOOLS.
         */
        public void addSchool(School school) {
        	schools.add(school);
        	setLastRound(school);
        	notifyDataSetChanged();
        }
        
        public ArrayList<School> getSchools() {
        	return schools;
        }
        
        public void removeSchool(int position) {
            // Requires a UserSchool row for the school at position, since get(0) is taken without
            // a size check. A school that is not removable only shows a dialog.
            UserSchool currentUserSchool = UserSchool.table.getBy(getItem(position)).get(0);
            if (currentUserSchool.is_removable.getValue()) {
                // One timestamp is shared by every row this removal saves.
                String date = LtgUtilities.getUtcDate();
                // deactivate the removed school and move the following ones one rank up
               	for (int i = position; i < schools.size(); i++) {
                   	UserSchool userSchool = UserSchool.table.getBy(schools.get(i)).get(0);
              		if (i == position) {
                      	userSchool.is_active.set(false);
                       	userSchool.client_creation_date.set(date);
                        userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                       	UserSchool.table.save(userSchool);                    		
              		} else {
                       	// After removal, the school at index i moves to index i - 1, whose 1-based
                       	// rank is i. Removing index 1 from four schools gives indices 2 and 3 the
                       	// ranks 2 and 3.
                       	userSchool.rank.set(i);
                       	userSchool.client_creation_date.set(date);
                        userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                       	UserSchool.table.save(userSchool);                    		                    			
              		}
              	}
               	
               	// The list is read before remove, so this is still the school at position.
               	School schoolToRemove = getItem(position);
                new AnalyticsEvent("School Click").set("Remove", schoolToRemove.name.getValue(), false).increment("School Click - Remove").send();
               		               	
            	schools.remove(schoolToRemove);
            	notifyDataSetChanged();
            } else {
                new AlertDialog.Builder(TopSchoolsActivity.this)
                        .setMessage(getString(R.string.top_school_no_remove_dialog, getItem(position).name.getValue()))
                        .setNeutralButton(R.string.choice_ok, null)
                        .show();
            }
        }

        @Override
        public int getCount() {
            return MAX_SCHOOLS;
        }
        
        @Override
        public int getViewTypeCount() {
            // A view type per position makes ListView hand back only views built for the same row;
            // getItemViewType stays below this count for every position.
            return MAX_SCHOOLS;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
        
        @Override
        public School getItem(int position) {
            return position < schools.size() ? schools.get(position) : emptySchools.get(position);
        }

        @Override
        public long getItemId(int position) {
        	// Placeholders use their position (0 to 9) as their id. A real school uses the last
        	// path segment of resource_uri plus MAX_SCHOOLS, so a URI ending in "/42" gives 52.
        	// String.split drops trailing empty strings, so a trailing slash is tolerated.
        	// Integer.parseInt throws if that segment is not numeric.
        	if (position >= 0 && position < MAX_SCHOOLS) {
            	if (position >= schools.size()) {
            		return position;
            	} else {
                    // school ids are offset so they never collide with the placeholder positions
                    School school = getItem(position);
                    String schoolUriArray[] = school.resource_uri.toString().split("/");
                    return Integer.parseInt(schoolUriArray[schoolUriArray.length - 1]) + MAX_SCHOOLS;
            	}
        	} 
        	
        	return INVALID_ID;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Both sections are toggled on every call, so a reused view shows the right one even
            // if the school count changed.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.school_list_view, parent, false);
            }
            if (position < schools.size()) {            	
            	convertView.findViewById(R.id.school_item).setVisibility(View.VISIBLE);            	
            	convertView.findViewById(R.id.school_placeholder_item).setVisibility(View.GONE);

            	School school = getItem(position);
                
                TextView display_name = (TextView) convertView.findViewById(R.id.display_name);
                display_name.setText(school.list_display_name.toString());
                
                SimpleDraweeView logoImage = (SimpleDraweeView)convertView.findViewById(R.id.logo);
                if (school.logo.getValue() != null) {
	                Uri uri = Uri.parse(school.logo.getValue());
	                logoImage.setImageURI( uri);
				} else {
	                logoImage.setImageURI(null);
				}
                
                SimpleDraweeView buildingImage = (SimpleDraweeView)convertView.findViewById(R.id.building_image);
                if (school.building_image.getValue() != null) {
	                Uri uri = Uri.parse(school.building_image.getValue());
	                buildingImage.setImageURI( uri);
				} else {
	                buildingImage.setImageURI(null);
				}
                
                if (school.average_score.getValue() != null) {
                    String averageScore = getResources().getString(R.string.average_score) + ": " + school.average_score;
                    ((TextView) convertView.findViewById(R.id.average_score)).setText(averageScore);

                    String pointsToReady = getResources().getString(R.string.ready_to_go);

                    // With an average of 650 and a user score of 600, the row shows "50" followed
                    // by points_to_go; a difference of zero or less shows ready_to_go.
                    int diff = school.average_score.getValue() - getUserProgress().getScore();
                    if (diff > 0) {
                        pointsToReady = diff + " " + getResources().getString(R.string.points_to_go);
                    }

                    ((TextView) convertView.findViewById(R.id.points_to_ready)).setText(pointsToReady);

                } else {
                    ((TextView) convertView.findViewById(R.id.points_to_ready)).setText("");
                    ((TextView) convertView.findViewById(R.id.average_score)).setText("");
                }

                // If the date cannot be parsed, the raw start_date string is shown instead.
                if (rounds.containsKey(school.resource_uri.getValue())) {
                	String round = rounds.get(school.resource_uri.getValue()).start_date.getValue();
                	try {
	                	Date roundDate = dateFormat.parse(round);
	                	round = displayDateFormat.format(roundDate);
                	} catch (ParseException e) {
                		e.printStackTrace();
                	}
                    String nextRound = getResources().getString(R.string.next_round) + " " + round;
                    ((TextView) convertView.findViewById(R.id.next_round)).setText(nextRound);                	
                } else {
                    ((TextView) convertView.findViewById(R.id.next_round)).setText("");
                }
                
                // The listener is rebound on each getView so it removes the current occupant of
                // this position.
                convertView.findViewById(R.id.school_remove).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeSchool(position);						
					}            	
                });                     	
            } else {
            	convertView.findViewById(R.id.school_item).setVisibility(View.GONE);            	
            	convertView.findViewById(R.id.school_placeholder_item).setVisibility(View.VISIBLE);

            	TextView index = (TextView)convertView.findViewById(R.id.index);
            	// Placeholder numbers are 1-based, matching ranks.
            	index.setText(String.valueOf(position + 1));
            	
            	// placeholder texts are looked up by name: school_placholder_1 .. school_placholder_10
            	try {
	            	Field field = R.string.class.getField("school_placholder_" + (position + 1));
	            	TextView title = (TextView)convertView.findViewById(R.id.title);
	            	// getInt reads the static resource id, and its argument is ignored for a
	            	// static field. Any failure leaves the title as it was.
	            	title.setText(field.getInt(field));
            	} catch (Exception e) { }
            }

            return convertView;
        }

        @Override
        public void swapElements(int indexOne, int indexTwo) {
            // Swaps only the in-memory order; ranks are written to UserSchool in onDrop.
            School temp = schools.get(indexOne);
            schools.set(indexOne, schools.get(indexTwo));
            schools.set(indexTwo, temp);
        }

        @Override
        public int getSwapElemeneCount() {
        	// Counts only the real schools, not MAX_SCHOOLS.
        	return schools.size();
        }
        
        // stores the nearest upcoming round of the school's first program
        private void setLastRound(School school) {
     		if (!rounds.containsKey(school.resource_uri.getValue())) {
     			// A school without programs gets no round entry. The result is cached per
     			// resource_uri, so each school is looked up only once.
     			ArrayList<Program> programs = Program.table.getIds().getBy(school);
     			if (programs.isEmpty()) return;
     			Program firstProgram = programs.get(0);
     			ArrayList<ProgramRound> programRounds = ProgramRound.table.getBy(firstProgram);
     			if (programRounds.size() > 0) {
    				// Uses the same pattern as the dateFormat field, as a separate instance.
    				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    				Date today = new Date();
    				Date closestRoundDate = null;
    				for (ProgramRound round : programRounds) {
        				String currentRoundDateString = round.start_date.getValue();
        				if (currentRoundDateString == null) continue;
    					try {
    						Date currentRoundDate = dateFormat.parse(currentRoundDateString);
    						// "yyyy-MM-dd" parses to midnight, so a round dated today is already
    						// before new Date() and is skipped.
    						if (currentRoundDate.after(today) && (closestRoundDate == null || currentRoundDate.before(closestRoundDate))) {
     							closestRoundDate = currentRoundDate;
     		     				// Each closer round overwrites the entry, so after the loop it
     		     				// holds the earliest round after now.
     		     				rounds.put(school.resource_uri.getValue(), round);
     						}
    					} catch (Exception e) {
    						Log.e("LTG", "can't parse round date: " + e.getMessage());
    					}
    				}     			
     			}
     		}        	
        }
        
        /**
         * -1 means no drag is in progress.
         */
        private int draggedSchoolIndex = -1;
		@Override
		public void onDrag(int index) {
			draggedSchoolIndex = index;
		}
		@Override
		public void onDrop(int index) {
			// Writes ranks j + 1 for every index between the drag start and the drop, using the
			// list's current order; rows outside that range keep their ranks. Dragging from 0 to 2
			// rewrites indices 0 to 2 as ranks 1 to 3. The index resets after every drop,
			// including drops in place.
			if (index != draggedSchoolIndex && draggedSchoolIndex != -1) {
                String date = LtgUtilities.getUtcDate();
				// re-rank every school between the drag start and the drop position
				int start = draggedSchoolIndex < index ? draggedSchoolIndex : index; 
				int end = draggedSchoolIndex < index ? index : draggedSchoolIndex; 
				for (int j = start; j <= end; j++) {
					// Each school in the range must have a UserSchool row, since get(0) is not
					// guarded.
					UserSchool userSchool = UserSchool.table.getBy(schools.get(j)).get(0);
					userSchool.rank.set(j + 1);
                    userSchool.client_creation_date.set(date);
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
					UserSchool.table.save(userSchool);
				}				
			}
			draggedSchoolIndex = -1;
		}
    }	
	
	/**
	 * Sets a "T.Schools N" profile attribute for each active row under its rank, then blanks the
	 * slots from the active count + 1 up to MAX_SCHOOLS. Afterwards it sets the pick count and
	 * flushes analytics, drops focus from the search field, flushes UserSchool and refreshes
	 * popups and profile progress.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		ArrayList<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.table.getFields().is_active.getName(), "true");
		for (int i = 0; i < MAX_SCHOOLS; ++i) {
			UserSchool school = null;
			if (i < userSchools.size()) {
				school = userSchools.get(i);
			}
			if (school != null) {
				new AnalyticsEvent("").setProfileAttribute("T.Schools " + school.rank.getValue(), school.school.get().name.getValue());
			} else {
				new AnalyticsEvent("").setProfileAttribute("T.Schools " + (i + 1), "");				
			}
		}
		new AnalyticsEvent("Top Schools Picked").setProfileAttribute(userSchools.size());
		AnalyticsEvent.flush();
		
        final LtgEditText searchEditText = (LtgEditText)findViewById(R.id.search_edittext);
        searchEditText.setFocusable(false);
        searchEditText.clearFocus();
        
		UserSchool.table.flush();
		
		UserInfo.getInstance().initPopups();
		UserProfileProgress.getInstance().update();
	}
	
	/**
	 * The new rank is the current count + 1: with 9 schools it is 10, and with 10 the limit error
	 * is shown. An existing active row only shows a toast, an inactive one is reactivated with the
	 * new rank, and otherwise a new row is added. Focus is dropped and the analytics event is sent
	 * in every case, including when nothing was added.
	 */
	private void addSchool(School school) {
		final DynamicListView listView = (DynamicListView) findViewById(R.id.school_list);
		SchoolsAdapter adapter = (SchoolsAdapter)listView.getAdapter();
		if (adapter.getSchools().size() < MAX_SCHOOLS) { 
			ArrayList<UserSchool> userSchools = UserSchool.table.getBy(school);
			int rank = adapter.getSchools().size() + 1;
			if (userSchools.size() > 0) {
				UserSchool userSchool = userSchools.get(0);
                if (userSchool.is_active.getValue()) {
                    Toast.makeText(TopSchoolsActivity.this, getResources().getString(R.string.school_exists_error), Toast.LENGTH_SHORT).show();
                } else {
					userSchool.rank.set(rank);
					userSchool.is_active.set(true);
                    userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
					UserSchool.table.save(userSchool);
					adapter.addSchool(school);

                    Toast.makeText(TopSchoolsActivity.this, getString(R.string.school_added_message, school.list_display_name.getValue()), Toast.LENGTH_SHORT).show();
                }
			} else {
	    		UserSchool userSchool = new UserSchool(rank, school);
                userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                userSchool.device_uuid.set(LtgApp.ANDROID_UID);
	    		UserSchool.table.add(userSchool);
	    		adapter.addSchool(school);

                Toast.makeText(TopSchoolsActivity.this, getString(R.string.school_added_message, school.list_display_name.getValue()), Toast.LENGTH_SHORT).show();
			}
		} else {
        	Toast.makeText(this, getResources().getString(R.string.max_schools_error, MAX_SCHOOLS), Toast.LENGTH_SHORT).show();
		}
		// Losing focus runs the focus listener, which hides the suggestions and the keyboard.
		final LtgEditText searchEditText = (LtgEditText)findViewById(R.id.search_edittext);
		searchEditText.setFocusable(false);
		searchEditText.clearFocus();
		
    	new AnalyticsEvent("School Search").set("Action", school.name.getValue(), false).send();		
	}	
}
