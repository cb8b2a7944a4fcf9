package com.miterio.cs.adaptor;

/**
 * A folder on a cloud storage: its path and id, and for createFolder the new folder's name and
 * the name of the safety box folder it goes under.
 */
public class PathBean {
    private String path;
    private String id;
    private String name;
    private String folderName;

    public PathBean() {
    }

    public PathBean(String path, String id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
