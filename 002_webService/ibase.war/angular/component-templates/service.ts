import { Injectable } from '@angular/core';
import { HttpClient, HttpParams } from '@angular/common/http';
import { Observable } from 'rxjs';

// Opens the editor of <OBJ_NAME> and saves its header (form 1) and detail rows through the servlets of /ibase.
@Injectable()
export class <SERVICE_COMP_NAME> {
  constructor(private http: HttpClient) {}

  openEditor(): Observable<string> {
    return this.http.post('/ibase/OpenEditorServlet', new HttpParams().set('OBJ_NAME', '<OBJ_NAME>'), { responseType: 'text' });
  }

  save(header: any, details: any): Observable<string> {
    let params = new HttpParams().set('OBJ_NAME', '<OBJ_NAME>').set('updateFlag', 'A').set('OUTPUT', 'JSON');
    Object.keys(header).forEach(col => params = params.set('Detail1.1.' + col, header[col]));
    Object.keys(details).forEach(form => details[form].forEach((row: any, idx: number) =>
      Object.keys(row).forEach(col => params = params.set('Detail' + form + '.' + (idx + 1) + '.' + col, row[col]))));
    return this.http.post('/ibase/E12SingleTranEditorServlet', params, { responseType: 'text' });
  }
}
