/*
 * Models a system person that groups other person models into a list of members and carries its
 * own identity fields from the parent model. Instances are built from another person, from a
 * client endpoint or from raw fields, and every constructor passes through the full one. The list
 * is a CopyOnWriteArrayList, and each method that reads and then changes it locks on the list, so
 * a check and the change after it happen as one step. Equality, the self flag and the text form
 * all look at the identifier or the members.
 */
package com.zalvidor.wave.thinclient.model;

import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WSDKSystemPersonModel extends WSDKPersonModel{

    protected CopyOnWriteArrayList<WSDKPersonModel> mPeople = new CopyOnWriteArrayList<WSDKPersonModel>();

    public WSDKSystemPersonModel(){
        // Every field is null and isSpeaking is false.
        this(null, null, null, null, null, null, null, false);
    }

    public WSDKSystemPersonModel(WSDKPersonModel person){
        this(
                person.getSystemPersonId(),person.getIdentifier(),person.getDisplayName(),person.getPhoneNumber(),
                person.getStatus(),person.getUsername(),person.getLocation(),person.isSpeaking());
    }

    public WSDKSystemPersonModel(WtcClientEndpoint clientEndpoint){
        // The endpoint's channel id becomes the identifier and its flags become the status;
        // speaking always starts as false.
        this(
                clientEndpoint.getPropertyEpSpcId(), clientEndpoint.getChannelId(), clientEndpoint.getDisplayName(),
                clientEndpoint.getPhoneNumber(), clientEndpoint.getFlags(), clientEndpoint.getUserName(),
                clientEndpoint.getPropertyLocation(), false);
    }

    public WSDKSystemPersonModel(String theSystemPersonId, String theIdentifier, String theDisplayname, String thePhoneNumber, Long theStatus, String theUsername, WtcClientEndpointLocation theLocation, Boolean isSpeaking){
        // The super call takes the display name before the identifier, the reverse of this
        // constructor's parameters, and it always passes null for the disposition.
        super(theSystemPersonId, theDisplayname, theIdentifier, thePhoneNumber, theStatus, theUsername, null, theLocation, isSpeaking);
    }

    public void addPerson(WSDKPersonModel thePerson){
        synchronized (mPeople) {
            // Nulls and persons already present, as judged by their equals, are ignored, so the
            // list holds no duplicates.
            if (thePerson != null && !mPeople.contains(thePerson)) {
                mPeople.add(thePerson);
            }
        }
    }

    public void removePerson(WSDKPersonModel thePerson){
        synchronized (mPeople) {
            if (thePerson != null && mPeople.contains(thePerson)) {
                mPeople.remove(thePerson);
            }
        }
    }

    public CopyOnWriteArrayList<WSDKPersonModel> getPeople(){return mPeople;}

    public void setPeople(CopyOnWriteArrayList<WSDKPersonModel> thePeople){mPeople = thePeople;}

    public void clearPeople(){
        synchronized (mPeople) {
            mPeople.clear();
        }
    }

    /**
     * Returns false for a null or empty id; otherwise only the first person whose identifier
     * matches, ignoring case, is removed, so "ABC" removes "abc".
     */
    public boolean removePersonByIdentifier(String endpointId) {
        synchronized (mPeople) {
            if (endpointId != null && !endpointId.equalsIgnoreCase("")) {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop
                // cannot throw ConcurrentModificationException.
                for (WSDKPersonModel person : mPeople) {
                    if (person.getIdentifier() != null && person.getIdentifier().equalsIgnoreCase(endpointId)) {
                        mPeople.remove(person);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean containsPersonByIdentifier(String endpointId) {
        synchronized (mPeople) {
            // A null endpointId never matches, because equalsIgnoreCase(null) is false.
            for (WSDKPersonModel person : mPeople) {
                if (person.getIdentifier() != null
                        && person.getIdentifier().equalsIgnoreCase(endpointId)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object object) {
        if( this == object)
            return true;

        // Only another system person can be equal, and only when both identifiers are non-null and
        // match ignoring case; two objects with null identifiers are unequal unless they are the
        // same object.
        if( object instanceof WSDKSystemPersonModel ){
            WSDKSystemPersonModel person = (WSDKSystemPersonModel)object;
            if(person.getIdentifier() != null && getIdentifier() != null){
                return person.getIdentifier().equalsIgnoreCase(getIdentifier());
            }
            else{
                return false;
            }
        }

        return false;
    }

    /**
     * Create a copy of the people list
     * @return people list
     */
    public ArrayList<WSDKPersonModel> getPeopleCopy(){
        ArrayList<WSDKPersonModel> peopleCopy = new ArrayList<WSDKPersonModel>();
        synchronized (mPeople) {
            for (WSDKPersonModel person : mPeople) {
                // Each member is rebuilt as a plain WSDKPersonModel, so a member that is itself a
                // system person loses its own people in the copy.
                peopleCopy.add(new WSDKPersonModel(person.getSystemPersonId(), person.getDisplayName(), person.getIdentifier(), person.getPhoneNumber(),
                        person.getStatus(), person.getUsername(), person.getDisposition(), person.getLocation(), person.isSpeaking()));
            }
        }
        return peopleCopy;
    }

    /**
     * @return a copy of this system person, without its people
     */
    public WSDKSystemPersonModel getCopyOfThis(){
        // The disposition comes back as null, because this constructor does not take one.
        WSDKSystemPersonModel retVal = new WSDKSystemPersonModel(
            getSystemPersonId(), getIdentifier(), getDisplayName(), getPhoneNumber(),
            getStatus(), getUsername(), getLocation(), isSpeaking());
        return retVal;
    }

    @Override
    public Boolean isSelf(){
        // Once a member is found to be self, the result is stored in self and the loop is not run
        // again; removing that member later does not clear it.
        if( !self ){
            for( WSDKPersonModel person : mPeople ){
                if( person != null && person.isSelf() ){
                    self = true;
                    break;
                }
            }
        }

        return self;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SystemPerson=[ID=").append(this.identifier)
                .append(", SPCID=").append(this.systemPersonId)
                .append(", LOC=").append(this.location)
                .append(", UN=").append(this.username)
                .append(", D=").append(this.displayName)
                .append(", PPL#=").append((mPeople != null ? mPeople.size():"null"))
                .append("]");

        if( mPeople != null && mPeople.size() > 0 ) {
            for( WSDKPersonModel p : mPeople ) {
                if ( p != null ) {
                    // Each non-null member goes on its own indented line below the summary.
                    sb.append("\n").append("                    Person=[").append(p.toString()).append("]");
                }
            }
        }

        return sb.toString();
    }
}
