package com.cybetec;

/**
 * Which edition of a template the app reads: the published one or the draft that is being edited.
 */
public enum TemplateMode {
    PUBLISHED,
    DRAFT
}
