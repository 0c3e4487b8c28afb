/*
 * Represents a group by name and an identifier that is compared without regard to case. Its
 * members are held as a copy-on-write list of system people, and a separate member count is stored
 * that does not follow the list's size. addSystemPerson skips entries equal to one already
 * present, while contains matches by identifier. getActionablePeople filters the members down to
 * those with a visible endpoint and returns them in a new list sorted by name. Equality and the
 * hash code both use the identifier without regard to case.
 */
package com.zalvidor.wave.thinclient.model;

import com.zalvidor.wave.thinclient.protocol.WtcpConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WSDKGroupModel extends WSDKRenderable {
	private String groupName;
    private String identifier;
    private int memberCount;
    
    /**
     * The constructor and setPeople store the caller's list as is, and getSystemPeople returns it,
     * so changes made outside show up here. Copy-on-write lets the loops below iterate while
     * members are added or removed.
     */
    protected CopyOnWriteArrayList<WSDKSystemPersonModel> systemPeople;
    
    public WSDKGroupModel(String groupName, String identifier)
    {
    	this(groupName, identifier, null, 0);
    }
    
    public WSDKGroupModel(String groupName, String identifier, CopyOnWriteArrayList<WSDKSystemPersonModel> systemPeople, int memberCount) {
        this.groupName = groupName;
        this.identifier = identifier;

        // A null list becomes an empty one, so the other methods can iterate without checking for
        // null.
        if (systemPeople == null) {
            this.systemPeople = new CopyOnWriteArrayList<WSDKSystemPersonModel>();
        } else {
            this.systemPeople = systemPeople;
        }

        this.memberCount = memberCount;
    }

    public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public List<WSDKSystemPersonModel> getSystemPeople() {
		return systemPeople;
	}

	/**
	 * Builds a new list on each call; a person joins when any endpoint has a non-null status with
	 * the visible flag, and is added only once.
	 */
	public ArrayList<WSDKSystemPersonModel> getActionablePeople() {
        new WtcpConstants.WtcpEndpointFlags();
        ArrayList<WSDKSystemPersonModel> retArray = new ArrayList<WSDKSystemPersonModel>();

        //keep only people that have at least one visible endpoint
        for (WSDKSystemPersonModel systemPerson : systemPeople) {
        	if (systemPerson != null) {
	            for (WSDKPersonModel person : systemPerson.getPeople()) {
	                if (person.getStatus() != null && WtcpConstants.WtcpEndpointFlags.isVisible(person.getStatus())) {
	                    // Duplicates are found with WSDKSystemPersonModel's equals, checked
	                    // against the list being built.
	                    if (!retArray.contains(systemPerson)) {
	                        retArray.add(systemPerson);
	                    }
	                }
	            }
        	}
        }

        // Sorts by display name ignoring case, with null names first: ["bob", null, "Alice"]
        // becomes [null, "Alice", "bob"].
        Collections.sort(retArray, new Comparator<WSDKSystemPersonModel>() {
            @Override
            public int compare(WSDKSystemPersonModel p1, WSDKSystemPersonModel p2) {
                if (p1.getDisplayName() != null && p2.getDisplayName() != null) {
                    return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                }
                if (p1.getDisplayName() == null) {
                    return p2.getDisplayName() == null ? 0 : -1;
                }
                return 1;
            }
        });

        return retArray;
	}

	public void setPeople(CopyOnWriteArrayList<WSDKSystemPersonModel> systemPeople) {
		this.systemPeople = systemPeople;
	}
	
	public void addSystemPerson(WSDKSystemPersonModel theSystemPerson) {
		// Uniqueness here follows equals, not the identifier test that contains uses.
		if (!this.systemPeople.contains(theSystemPerson)) {
			this.systemPeople.add(theSystemPerson);
		}
	}
	
	public void removeSystemPerson(WSDKSystemPersonModel theSystemPerson) {
		this.systemPeople.remove(theSystemPerson);
	}
	
	/**
	 * Locks on the list itself. A null person or a null identifier gives false, null entries are
	 * skipped, and matching ignores case.
	 */
	public boolean contains(WSDKSystemPersonModel systemPerson) {
		synchronized (this.systemPeople) {
			if (systemPerson == null || systemPerson.getIdentifier() == null) {
				return false;
			}
			
			for (WSDKSystemPersonModel innerSystemPerson : this.systemPeople) {
				if (innerSystemPerson == null) {
					continue;
				}
					
				if (systemPerson.getIdentifier().equalsIgnoreCase(innerSystemPerson.getIdentifier())) {
					return true;
				}
			}
			
			return false;
	    }
	}
	
	@Override 
	public boolean equals(Object o) {
	    boolean result;

	    if (this == o) {
	        result = true;
	    } else if (o instanceof WSDKGroupModel) {
	        WSDKGroupModel group = (WSDKGroupModel)o;
	        result = getIdentifier().equalsIgnoreCase(group.getIdentifier());
	    } else {
	        result = false;
	    }
	    return result;
	}
	
	/**
	 * Folds each character in lower case so the result agrees with the case-insensitive equals:
	 * "AB" and "ab" both give 31*97+98 = 3105; a null identifier gives 0.
	 */
	@Override
	public int hashCode() {
	    int h = 0;
	    if (identifier != null) {
	        for (int i = 0; i < identifier.length(); i++) {
	            h = 31 * h + Character.toLowerCase(Character.toUpperCase(identifier.charAt(i)));
	        }
	    }
	    return h;
	}
	
	/**
	 * Widens a short; the count is kept apart from systemPeople and is not changed by add or
	 * remove.
	 */
	public void setMemberCount(short memberCount) {
        this.memberCount = memberCount;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
