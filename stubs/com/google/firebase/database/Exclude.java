// Stand-in for com.google.firebase.database.Exclude (Firebase Realtime Database, not served): marks
// a getter or field that the database's object mapper must neither write as a child nor fill
// when reading.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
