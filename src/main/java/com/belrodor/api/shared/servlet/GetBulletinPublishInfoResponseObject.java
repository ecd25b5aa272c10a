/*
 * Carries the result of a request: a success flag, an error code and, optionally, a list of domain
 * strings, departments grouped first by a string key and then by an integer key, and alias groups.
 * The three constructors fill progressively fewer fields and leave the rest null. Every field can
 * be replaced afterwards through a setter.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.AliasGroup;
import com.belrodor.api.shared.Department;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GetBulletinPublishInfoResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private ErrorCode error;
    /**
     * The outer map is keyed by string and the inner maps by integer, and LinkedHashMap keeps
     * insertion order at both levels when iterated.
     */
    private LinkedHashMap<String, LinkedHashMap<Integer, Department>> deps;
    private List<String> domain;
    private ArrayList<AliasGroup> groups;

    public GetBulletinPublishInfoResponseObject(boolean success, List<String> domain, LinkedHashMap<String, LinkedHashMap<Integer, Department>> deps, ArrayList<AliasGroup> groups, ErrorCode error) {
        this.success = success;
        this.domain = domain;
        this.deps = deps;
        this.groups = groups;
        this.error = error;
    }

    /**
     * Leaves domain and groups null.
     */
    public GetBulletinPublishInfoResponseObject(boolean success, LinkedHashMap<String, LinkedHashMap<Integer, Department>> departments, ErrorCode error) {
        this.success = success;
        this.deps = departments;
        this.error = error;
    }

    /**
     * Only success and error are set here, so domain, deps and groups all stay null.
     */
    public GetBulletinPublishInfoResponseObject(boolean success, ErrorCode error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getDomain() {
        return domain;
    }

    /**
     * Accepts only an ArrayList, while the getter returns the wider List type.
     */
    public void setDomain(ArrayList<String> domain) {
        this.domain = domain;
    }

    public LinkedHashMap<String, LinkedHashMap<Integer, Department>> getDeps() {
        return deps;
    }

    public void setDeps(LinkedHashMap<String, LinkedHashMap<Integer, Department>> deps) {
        this.deps = deps;
    }

    public ArrayList<AliasGroup> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<AliasGroup> groups) {
        this.groups = groups;
    }

    public ErrorCode getError() {
        return error;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }
}
