import { Component, OnInit } from '@angular/core';
import { <SERVICE_COMP_NAME> } from '<SERVICE_COMP_PATH>';

@Component({
  selector: 'app-<OBJ_NAME>',
  templateUrl: '<HTML_COMP_PATH>',
  styleUrls: ['<CSS_COMP_PATH>']
})
export class <COMP_NAME> implements OnInit {
  header: any = {};
  details: any = {};
  message = '';

  constructor(private service: <SERVICE_COMP_NAME>) {}

  ngOnInit(): void {
    this.service.openEditor().subscribe();
  }

  save(): void {
    this.service.save(this.header, this.details).subscribe(answer => this.message = answer);
  }

  showTax(form: string): void {
    this.message = 'Tax of form ' + form;
  }
}
