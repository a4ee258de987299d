/*
 * Plain data holder pairing a string id with one of three payloads: a list of int-array points, an
 * arbitrary value, or a Stanza. Each id constructor fills only its own payload and leaves the
 * other fields null. The no-argument constructor leaves all four fields null, and every field is
 * public as well as reachable through getters and setters.
 */
package im.utils;

import java.util.List;

import org.jivesoftware.smack.packet.Stanza;

public class PathEntry {

    public String id;
    public List<int[]> points;
    public Object pathValue;
    public Stanza stanza;

    public PathEntry(){}

    public PathEntry(String id,List<int[]> points){
        this.id=id;
        this.points=points;
    }

    public PathEntry(String id,Object pathValue){
        this.id=id;
        this.pathValue=pathValue;
    }

    public PathEntry(String id,Stanza stanza){
        this.id=id;
        this.stanza=stanza;
    }

    public String getId() {
        return id;
    }

    public Object getPathValue() {
        return pathValue;
    }

    public List<int[]> getPoints() {
        return points;
    }

    public Stanza getStanza() {
        return stanza;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPathValue(Object pathValue) {
        this.pathValue = pathValue;
    }

    public void setPoints(List<int[]> points) {
        this.points = points;
    }

    public void setStanza(Stanza stanza) {
        this.stanza = stanza;
    }
}
